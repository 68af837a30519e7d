/*
 * Labels each element by casting it to Connection and showing its name, as the port selection
 * dialog in ConsoleTab needs.
 */
package com.ralvelor.jennic.eclipse.ui;

import com.ralvelor.jennic.programmer.Connection;

import org.eclipse.jface.viewers.LabelProvider;

public class ConnectionLabelProvider extends LabelProvider
{
    /**
     * {@inheritDoc}
     */
    @Override
    public String getText(Object element)
    {
        return ((Connection)element).getName();
    }
}
