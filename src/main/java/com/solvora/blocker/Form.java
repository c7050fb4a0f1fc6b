package com.solvora.blocker;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 *  Base class for the label/field forms; {@link Form14} works without
 *  {@link javax.swing.GroupLayout}, {@link Form15} uses it.
 */
abstract class Form extends JPanel
{   
    Form()
    {
        setOpaque( false );
    }

    /** Add a plaintext label, converting it into a {@code JLabel}. */
    abstract void add( String label, JComponent field );

    /** Add a {@code JComponent} label. */
    abstract void add( JComponent label, JComponent field );
}
