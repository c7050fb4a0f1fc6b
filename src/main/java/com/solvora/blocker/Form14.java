/*
 * Lays out label/field pairs as two stacked one-column grids, labels west and fields center,
 * pinned to the top. Each add call appends one cell to both grids, so row i of one column lines up
 * with row i of the other.
 */
package com.solvora.blocker;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 *  Form built from two grid columns of labels and fields, for JDKs
 *  without {@link javax.swing.GroupLayout}.
 */
class Form14 extends Form
{
    Form14()
    {
        setLayout( new BorderLayout() );

        setOpaque( false );

        // Zero rows lets GridLayout grow by one row per added component, and every cell in a
        // column gets the same height.
        labels = new JPanel( new GridLayout( 0, 1, 12, 8 ) );
        fields = new JPanel( new GridLayout( 0, 1, 12, 8 ) );

        labels.setOpaque( false );
        fields.setOpaque( false );

        JPanel p = new JPanel( new BorderLayout() );
        p.setOpaque( false );
        p.add( labels, BorderLayout.WEST );
        p.add( fields, BorderLayout.CENTER );
        add( p, BorderLayout.NORTH );
    }

    /** {@inheritDoc} */
    @Override
    void add( String label, JComponent field )
    {
        JLabel l = new JLabel( label );
        l.setOpaque( false );
        add( l, field );
    }

    /** {@inheritDoc} */
    @Override
    void add( JComponent label, JComponent field )
    {
        labels.add( label );
        fields.add( field );
    }

    private final JPanel labels, fields;
}
