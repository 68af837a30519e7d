/*
 * Supplies a viewer with the connections of a Programmer input, sorted for display. inputChanged
 * fetches and sorts the list once per input and caches it in a field. getElements just returns
 * that cache, which is null after dispose or a null input.
 */
package com.ralvelor.jennic.eclipse.ui;

import com.ralvelor.jennic.programmer.Connection;
import com.ralvelor.jennic.programmer.Programmer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class ConnectionProvider implements IStructuredContentProvider
{
    private Connection[] ports;

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose()
    {
        ports = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
    {
        if (newInput == null)
        {
            ports = null;
        }
        else
        {
            try
            {
                ports = ((Programmer)newInput).listConnections();
                Arrays.sort(ports, new Comparator<Connection>()
                {

                    @Override
                    public int compare(Connection o1, Connection o2)
                    {
                        String s1 = o1.getName();
                        String s2 = o2.getName();
                        // Two COM names compare by their number, so COM2 sorts before COM10 (2 -
                        // 10 < 0), where string order would put COM10 first. Any other pair, or a
                        // COM suffix that isn't a number, uses String.compareTo.
                        if (s1.startsWith("COM") && s2.startsWith("COM"))
                        {
                            try
                            {
                                return Integer.parseInt(s1.substring(3)) - Integer.parseInt(s2.substring(3));
                            }
                            catch (NumberFormatException e)
                            {
                                // Fall back to plain name order.
                            }
                        }
                        return o1.getName().compareTo(o2.getName());
                    }
                    
                });
            }
            catch (IOException e)
            {
                // Listing failed; ports keeps its previous value.
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object[] getElements(Object inputElement)
    {
        // Returns the same cached array on every call, and inputElement is ignored.
        return ports;
    }
}
