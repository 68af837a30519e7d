/*
 * Builds a scrollable vertical list of installable units, each shown as a bordered row with an
 * icon, a wrapped description, an Install or Uninstall button and a link. createPartControl sets
 * up a scrolled composite and calls createStackList. createStackList shows a progress bar while a
 * background job fetches the units, then builds the rows on the UI thread. The button list is
 * shared by the selection listeners and the refresh runnable. Pressing any button disables every
 * unit button and starts the install or uninstall, passing along the runnable that sets each
 * button's label and enabled state from the current install state.
 */
package com.ralvelor.jennic.eclipse.bsn.intro;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.DatatypeConverter;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;

public class VerticalStackIntro extends StackIntro
{
    /**
     * Holds one child per unit row, or a single "No Stacks Found" label; it is the content of
     * scrollPane, so its size decides how far the pane can scroll.
     */
    private Composite stackComposite;
    private ScrolledComposite scrollPane;
    
    /**
     * Every Install/Uninstall button created, in row order; each carries its unit as widget data
     * so the shared listeners can tell which unit was pressed.
     */
    private ArrayList<Button> iuButtons;

    @Override
    public void createPartControl(Composite parent) 
    {
        // Must run first, because mainComposite, which every widget below hangs off, is created
        // there.
        createMainComposite(parent);

        // Each icon image created while building rows is added here.
        images = new ArrayList<Image>();
        
        // Create the scrolled composite
        scrollPane = new ScrolledComposite(mainComposite, SWT.V_SCROLL);
        scrollPane.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        scrollPane.setBackground(mainComposite.getBackground());
        
        stackComposite = new Composite(scrollPane, SWT.NONE);
        stackComposite.setLayout(new GridLayout(1, false));
        stackComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        stackComposite.setBackground(scrollPane.getBackground());
        
        // A ScrolledComposite only scrolls the one control given here, so rows must be added to
        // stackComposite, never to scrollPane.
        scrollPane.setContent(stackComposite);
        
        createStackList();
        
        mainComposite.addControlListener(new ControlAdapter()
        {
            public void controlResized(ControlEvent e)
            {
                // Rows are laid out 25 pixels narrower than the main composite, leaving room for
                // the vertical scroll bar. A height of SWT.DEFAULT lets the content grow to fit
                // every row. For example, a 400-pixel-wide view lays rows out at 375.
                stackComposite.setSize(stackComposite.computeSize(mainComposite.getSize().x - 25, SWT.DEFAULT));
            }
        });
    }
    
    public void createStackList()
    {
        iuButtons = new ArrayList<Button>();
        
        // Placed inside stackComposite so it takes the spot the rows will fill; it is disposed
        // before the rows are built.
        final StackProgressMonitor progressBar = new StackProgressMonitor(stackComposite);
        progressBar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        Job job = new Job("Get Stack List")
        {
            @Override
            protected IStatus run(IProgressMonitor monitor)
            {
                progressBar.setProgressMonitor(monitor);
                // Fetching runs on the job's worker thread, and the progress bar reports through
                // the job's monitor.
                final Collection<IInstallableUnit> iuSet = getAvailableStacks(progressBar);
                
                // SWT widgets may only be touched on the UI thread, so all row building is queued
                // there with asyncExec instead of running in the job.
                PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Disposed before the loop so that, if no row is added, stackComposite has
                        // no children and the empty-list label below is shown.
                        progressBar.dispose();
                        
                        for (final IInstallableUnit iu : iuSet)
                        {
                            String icon = iu.getProperty("com.ralvelor.jennic.bsn.iu.icon", null);
                            String description = iu.getProperty("org.eclipse.equinox.p2.description");
                            
                            // Units with neither an icon nor a description are not shown
                            if (icon != null || description != null)
                            {
                                Composite iuPanel = new Composite(stackComposite, SWT.BORDER);
                                // Ten equal columns: icon 2 + description 7 + button 1 fill the
                                // first row, so the link spanning 9 wraps onto a second row,
                                // leaving one column empty.
                                iuPanel.setLayout(new GridLayout(10, true));
                                iuPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
                                iuPanel.setBackground(stackComposite.getBackground());
                                
                                Label iuIcon = new Label(iuPanel, SWT.NONE);
                                iuIcon.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
                                iuIcon.setBackground(iuPanel.getBackground());
                                if (icon != null)
                                {
                                    Image image = null;
                                    try
                                    {
                                        // For a data URI, everything after the first comma is
                                        // decoded as base64 image bytes; any other value is
                                        // treated as a URL.
                                        if (icon.startsWith("data:"))
                                        {
                                            byte[] data = DatatypeConverter.parseBase64Binary(icon.substring(icon.indexOf(',')+1));
                                            image = new Image(PlatformUI.getWorkbench().getDisplay(), new ByteArrayInputStream(data));
                                        }
                                        else
                                        {
                                            image = ImageDescriptor.createFromURL(new URL(icon)).createImage(false);
                                        }
                                    }
                                    catch (SWTException e) {} 
                                    catch (MalformedURLException e) {}
                                    
                                    // If loading failed with an SWT or malformed-URL error, image
                                    // stays null and the label is left blank.
                                    if (image != null)
                                    {
                                        images.add(image);
                                        iuIcon.setImage(image);
                                    }
                                }
                                
                                Label iuDescription = new Label(iuPanel, SWT.WRAP);
                                iuDescription.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 7, 1));
                                iuDescription.setBackground(iuPanel.getBackground());
                                if (description != null)
                                    iuDescription.setText(description);
                                
                                Button iuButton = new Button(iuPanel, SWT.PUSH);
                                // Not grabbing space keeps the button in its single column,
                                // aligned to the bottom of the row.
                                iuButton.setLayoutData(new GridData(SWT.FILL, SWT.END, false, false));
                                iuButton.setData(iu);
                                // Sets the label, enabled state and listener from whether the unit
                                // is installed right now.
                                updateIuButton(iuButton, iu);
                                iuButtons.add(iuButton);
                                
                                createIuLink(iuPanel, iu, new GridData(SWT.FILL, SWT.FILL, true, true, 9, 1));
                            }
                        }
                        
                        // Zero children means no unit had an icon or description (or none were
                        // returned).
                        if (stackComposite.getChildren().length == 0)
                        {
                            Label noStacks = new Label(stackComposite, SWT.NONE);
                            noStacks.setText("No Stacks Found");
                            noStacks.setBackground(stackComposite.getBackground());
                            noStacks.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, true, false));
                        }
                        
                        // Rows are added after the first layout, so the content is resized here
                        // with the same 25-pixel margin; without this the new rows would not show
                        // until the view is resized.
                        stackComposite.setSize(stackComposite.computeSize(mainComposite.getSize().x - 25, SWT.DEFAULT));
                    }
                });
                
                return Status.OK_STATUS;
            }
        };
        
        // Returns at once; the rows appear later, when the queued UI runnable runs.
        job.schedule();
    }

    /**
     * Shared by every button showing "Install". All unit buttons are disabled first so no second
     * operation can start while this one runs.
     */
    private SelectionListener installListener = new SelectionAdapter()
    {
        public void widgetSelected(SelectionEvent e) 
        {
            for (Button b : iuButtons)
            {
                if (b.getData() instanceof IInstallableUnit)
                    b.setEnabled(false);
            }
            
            // The unit is read from the pressed button's data, set when its row was built.
            IInstallableUnit iu = (IInstallableUnit) ((Widget)e.getSource()).getData();
            installIU(iu, updateIuButtons);
        }
    };

    /**
     * Shared by every button showing "Uninstall"; mirrors installListener, but calls uninstallIU.
     */
    private SelectionListener uninstallListener = new SelectionAdapter()
    {
        public void widgetSelected(SelectionEvent e) 
        {
            for (Button b : iuButtons)
            {
                if (b.getData() instanceof IInstallableUnit)
                    b.setEnabled(false);
            }
            
            IInstallableUnit iu = (IInstallableUnit) ((Widget)e.getSource()).getData();
            uninstallIU(iu, updateIuButtons);
        }
    };

    /**
     * Re-evaluates each button against the current install state, which can switch a button
     * between Install and Uninstall and re-enable it.
     */
    private final Runnable updateIuButtons = new Runnable()
    {
        @Override
        public void run()
        {
            for (Button b : iuButtons)
            {
                if (b.getData() instanceof IInstallableUnit)
                    updateIuButton(b, (IInstallableUnit) b.getData());
            }
        }
    };
    
    /**
     * Both listeners are removed first so a button never ends up with both, or the same one twice,
     * after repeated updates; removing one that is not registered has no effect.
     */
    private void updateIuButton(Button iuButton, IInstallableUnit iu)
    {
        iuButton.removeSelectionListener(installListener);
        iuButton.removeSelectionListener(uninstallListener);
        
        if (isInstalled(iu))
        {
            iuButton.setText("Uninstall");
            // An installed unit still gets a disabled button when canUninstall refuses it;
            // canInstall works the same way below.
            iuButton.setEnabled(canUninstall(iu));
            iuButton.addSelectionListener(uninstallListener);
        }
        else
        {
            iuButton.setText("Install");
            iuButton.setEnabled(canInstall(iu));
            iuButton.addSelectionListener(installListener);
        }
    }
}
