package com.solvora.blocker;

import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 *  Form laid out with {@link javax.swing.GroupLayout}: a label column
 *  and a field column, with each row aligned on its baseline.
 */
class Form15 extends Form
{
    Form15()
    {
        groupLayout.setAutoCreateGaps( true );
        groupLayout.setAutoCreateContainerGaps( true );
    
        setLayout( groupLayout );

        // Initialize the GroupLayout itself:
        labelColumn     = groupLayout.createParallelGroup();
        fieldColumn         = groupLayout.createParallelGroup();
        final GroupLayout.SequentialGroup hGroup = groupLayout.createSequentialGroup();
        hGroup.addGroup( labelColumn );
        hGroup.addGroup( fieldColumn );
        groupLayout.setHorizontalGroup( hGroup );
        vGroup  = groupLayout.createSequentialGroup();
        groupLayout.setVerticalGroup( vGroup );

    }

    /** {@inheritDoc} */
    @Override
    void add( String label, JComponent field )
    {
        add( new JLabel( label ), field );
    }

    /** {@inheritDoc} */
    @Override
    void add( JComponent label, JComponent field )
    {
        // Install them into each column (each column is "ParallelGroup"):
        labelColumn.addComponent( label );
        fieldColumn.addComponent( field );
        // Now keep them aligned to each other:
        GroupLayout.ParallelGroup row = groupLayout.createParallelGroup( GroupLayout.Alignment.BASELINE );
        row.addComponent( label ).addComponent( field );
        vGroup.addGroup( row );
    }

    private final GroupLayout groupLayout = new GroupLayout( this );
    private final GroupLayout.SequentialGroup vGroup;
    private final GroupLayout.ParallelGroup labelColumn;
    private final GroupLayout.ParallelGroup fieldColumn;
}
