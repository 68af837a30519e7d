/*
 * Launch tab that collects the serial ports and baud rate for a console opened after programming.
 * createControl builds a port text field with a port picker dialog and an editable baud combo
 * seeded from the plugin's dialog settings. It must run before initializeFrom, which fills both
 * controls from the BAUD_RATE and PORT_LIST attributes. performApply writes them back and, through
 * saveComboList, puts the applied rate at the head of the saved recent-rates list. Edits in either
 * control call updateLaunchConfigurationDialog so the dialog refreshes.
 */
package com.ralvelor.jennic.eclipse.ui;

import com.ralvelor.jennic.programmer.Connection;
import com.ralvelor.jennic.programmer.Programmer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ListSelectionDialog;

public class ConsoleTab extends AbstractLaunchConfigurationTab
{
    /**
     * Fallback rates used when no recent list is saved; setDefaults takes index 3, "115200".
     */
    private static final String[] BAUD_RATES = new String[] { "1000000", "500000", "250000", "115200", "57600", "38400" };
    /**
     * Dialog-settings key under which saveComboList keeps the recent rates.
     */
    private static final String BAUD_LIST = "jmp.console.baud.recent";
    /**
     * Either the saved recent list or BAUD_RATES. Its first entry, which is the most recently
     * applied rate once one is saved, is the default in initializeFrom.
     */
    private String[] baudRates;
    /**
     * Passed to the port dialog as its input, so ConnectionProvider lists this programmer's
     * connections each time the dialog opens.
     */
    private Programmer prog = new Programmer();
    private Text portText;
    private ComboViewer baudCombo;

    /*
     * (non-Javadoc)
     *
     * @see
     * org.eclipse.debug.ui.ILaunchConfigurationTab#createControl(org.eclipse
     * .swt.widgets.Composite)
     */
    @Override
    public void createControl(Composite parent)
    {
        Composite mainComposite = new Composite(parent, SWT.NONE);
        setControl(mainComposite);
        PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(), getHelpContextId());
        GridLayout layout = new GridLayout();
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        mainComposite.setLayout(layout);
        mainComposite.setLayoutData(gd);
        mainComposite.setFont(parent.getFont());

        Group group = new Group(mainComposite, SWT.NONE);
        group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        group.setLayout(new GridLayout(3, false));
        group.setText("Launch console after programming");

        // Holds port names separated by commas or spaces, which performApply splits into
        // PORT_LIST.
        portText = new Text(group, SWT.SINGLE | SWT.BORDER | SWT.LEFT);
        portText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        portText.addModifyListener(new ModifyListener()
        {

            @Override
            public void modifyText(ModifyEvent e)
            {
                updateLaunchConfigurationDialog();
            }
        });

        Button button = new Button(group, SWT.PUSH);
        button.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        button.setText("Select ports...");
        button.addSelectionListener(new SelectionAdapter()
        {

            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // Shows the sorted connections of prog. On OK the chosen names are joined with ",
                // ", so COM3 and COM4 give "COM3, COM4", the same form that initializeFrom writes
                // and performApply splits. Confirming with none chosen empties the field.
                ListSelectionDialog dialog = new ListSelectionDialog(getShell(), prog, new ConnectionProvider(), new ConnectionLabelProvider(),
                        "Select programming ports");
                dialog.setTitle("Select ports");
                if (dialog.open() == ListSelectionDialog.OK)
                {
                    Object[] connections = dialog.getResult();
                    StringBuilder stb = new StringBuilder();
                    for (Object c : connections)
                    {
                        if (stb.length() > 0)
                        {
                            stb.append(", ");
                        }
                        stb.append(((Connection) c).getName());
                    }
                    portText.setText(stb.toString());

                }
            }
        });

        Label label = new Label(group, SWT.NONE);
        label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        label.setText("Baud rate:");

        // SWT.NONE rather than READ_ONLY, so a rate that is not in the list can be typed.
        baudCombo = new ComboViewer(group, SWT.NONE);
        baudCombo.getCombo().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        baudCombo.setContentProvider(new ArrayContentProvider());
        baudCombo.setLabelProvider(new LabelProvider());
        IDialogSettings settings = Activator.getDefault().getDialogSettings();
        // getArray gives null when nothing has been saved under the key, hence the fallback.
        baudRates = settings.getArray(BAUD_LIST);
        if (baudRates == null)
        {
            baudRates = BAUD_RATES;
        }
        baudCombo.setInput(baudRates);
        baudCombo.getCombo().addModifyListener(new ModifyListener()
        {

            @Override
            public void modifyText(ModifyEvent e)
            {
                updateLaunchConfigurationDialog();
            }
        });
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * org.eclipse.debug.ui.ILaunchConfigurationTab#setDefaults(org.eclipse.
     * debug.core.ILaunchConfigurationWorkingCopy)
     */
    @Override
    public void setDefaults(ILaunchConfigurationWorkingCopy configuration)
    {
        configuration.setAttribute("BAUD_RATE", BAUD_RATES[3]);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * org.eclipse.debug.ui.ILaunchConfigurationTab#initializeFrom(org.eclipse
     * .debug.core.ILaunchConfiguration)
     */
    @Override
    public void initializeFrom(ILaunchConfiguration configuration)
    {
        try
        {
            String baud = configuration.getAttribute("BAUD_RATE", baudRates[0]);
            baudCombo.setSelection(new StructuredSelection(baud), true);
            // A rate missing from the list, such as a typed one, is not selectable but still shown.
            baudCombo.getCombo().setText(baud);
        }
        catch (CoreException e)
        {
            e.printStackTrace();
        }

        StringBuilder sb = new StringBuilder();
        try
        {
            // The stored list is shown joined with ", ", so [COM3, COM4] becomes "COM3, COM4", and
            // an absent attribute leaves the field empty.
            List<String> ports = configuration.getAttribute("PORT_LIST", new ArrayList<String>());
            for (String port : ports)
            {
                if (sb.length() > 0)
                {
                    sb.append(", ");
                }
                sb.append(port);
            }
            portText.setText(sb.toString());
        }
        catch (CoreException e)
        {
            e.printStackTrace();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * org.eclipse.debug.ui.ILaunchConfigurationTab#performApply(org.eclipse
     * .debug.core.ILaunchConfigurationWorkingCopy)
     */
    @Override
    public void performApply(ILaunchConfigurationWorkingCopy configuration)
    {
        IDialogSettings settings = Activator.getDefault().getDialogSettings();
        // Saving also returns the combo's current text, so the value written to BAUD_RATE is the
        // one stored at the head of the recent list.
        String baud = saveComboList(settings, baudCombo, BAUD_LIST);
        configuration.setAttribute("BAUD_RATE", baud);
        // Splits on runs of commas and spaces: "COM3, COM4" gives [COM3, COM4]. Empty text or a
        // leading separator gives a leading "", which names no port and is dropped.
        List<String> ports = new ArrayList<String>(Arrays.asList(portText.getText().split("[, ]+")));
        ports.remove("");
        configuration.setAttribute("PORT_LIST", ports);
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.debug.ui.ILaunchConfigurationTab#getName()
     */
    @Override
    public String getName()
    {
        return "Console";
    }

    /**
     * Stores the combo's current text followed by its other entries (at most 10)
     * under the given key and returns the current text.
     */
    static String saveComboList(IDialogSettings settings, ComboViewer viewer, String key)
    {
        String current = viewer.getCombo().getText();
        // The current text is entry one, so at most nine entries from the list follow it before
        // the cap of 10 below.
        ArrayList<String> baudRates = new ArrayList<String>(10);
        baudRates.add(current);
        // The cast needs the viewer input to be a String array, as createControl sets it.
        String[] entries = (String[]) viewer.getInput();
        if (entries != null)
        {
            for (String entry : entries)
            {
                // Skipping entries already present keeps the current rate from appearing twice.
                // With current 115200 and the default input, the stored list is 115200, 1000000,
                // 500000, 250000, 57600, 38400.
                if (!baudRates.contains(entry))
                {
                    baudRates.add(entry);
                }
                if (baudRates.size() == 10)
                {
                    break;
                }
            }
        }
        // Only the settings change; the combo keeps its old input, so the new order appears when
        // createControl next reads the settings.
        settings.put(key, baudRates.toArray(new String[baudRates.size()]));
        return current;
    }
}
