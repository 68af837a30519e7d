/*
 * Launch tab where the user picks what to build before launching: nothing, everything, one working
 * set or one C project with a build configuration. createControl builds radio buttons that switch
 * their matching combos on and off. It fills the project combo from the CDT model and refills the
 * configuration combo whenever the project selection changes. Of these choices, performApply
 * stores only the project combo's text. setDefaults and initializeFrom leave the controls as they
 * are.
 */
package com.ralvelor.jennic.eclipse.ui;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.PlatformUI;

/**
 * Launch configuration tab offering build options before launching.
 */
public class BuildTab extends AbstractLaunchConfigurationTab
{
    /**
     * Lists the workbench working sets by label and is enabled only while the "Build working set"
     * radio is selected.
     */
    private ComboViewer setCombo;
    /**
     * Lists the workspace's C projects, and its visible text is the only value performApply
     * writes.
     */
    private ComboViewer projectCombo;
    /**
     * Refilled on every project selection with "Use Active" followed by that project's build
     * configurations.
     */
    private ComboViewer configCombo;

    /**
     * {@inheritDoc}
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

        // The two-column grid puts each radio that owns a combo in the left column and its combo
        // in the right, while the first two radios span both columns.
        Group group = new Group(mainComposite, SWT.NONE);
        group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        group.setLayout(new GridLayout(2, false));
        group.setText("Build (if required) before launching");

        Button button = new Button(group, SWT.RADIO);
        button.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
        button.setText("Disable auto build");

        button = new Button(group, SWT.RADIO);
        button.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
        button.setText("Build all");

        button = new Button(group, SWT.RADIO);
        button.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        button.setText("Build working set:");
        // SWT radios in one group deselect each other and fire a selection event on both buttons,
        // so getSelection() tells whether this radio was turned on or off, and the combo's enabled
        // state follows it.
        button.addSelectionListener(new SelectionAdapter()
        {

            /* (non-Javadoc)
             * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
             */
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                boolean enabled = ((Button) e.getSource()).getSelection();
                setCombo.getCombo().setEnabled(enabled);
            }
            
        });

        setCombo = new ComboViewer(group, SWT.SINGLE | SWT.READ_ONLY);
        setCombo.getCombo().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Starts disabled because the "Build project" radio, not this one, is selected at first.
        setCombo.getCombo().setEnabled(false);
        setCombo.setContentProvider(new ArrayContentProvider());
        setCombo.setLabelProvider(new LabelProvider()
        {
            
            @Override
            public String getText(Object element)
            {
                if (element instanceof IWorkingSet)
                {
                    return ((IWorkingSet)element).getLabel();
                }
                return super.getText(element);
            }
            
        });
        // The input is the array of workbench working sets, shown through the label provider
        // above.
        setCombo.setInput(PlatformUI.getWorkbench().getWorkingSetManager().getWorkingSets());

        button = new Button(group, SWT.RADIO);
        button.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        button.setText("Build project:");
        // Default choice, which is why the project and configuration combos are left enabled.
        button.setSelection(true);
        // Enables or disables both combos together, since the configuration list belongs to the
        // chosen project.
        button.addSelectionListener(new SelectionAdapter()
        {
            
            /* (non-Javadoc)
             * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
             */
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                boolean enabled = ((Button) e.getSource()).getSelection();
                projectCombo.getCombo().setEnabled(enabled);
                configCombo.getCombo().setEnabled(enabled);
            }
            
        });

        projectCombo = new ComboViewer(group, SWT.SINGLE | SWT.READ_ONLY);
        projectCombo.getCombo().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        Label label = new Label(group, SWT.NONE);
        label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        label.setText("Build configuration:");
        
        configCombo = new ComboViewer(group, SWT.SINGLE | SWT.READ_ONLY);
        configCombo.getCombo().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        configCombo.setContentProvider(new ArrayContentProvider());
        configCombo.setLabelProvider(new LabelProvider()
        {
            
            @Override
            public String getText(Object element)
            {
                if (element instanceof ICConfigurationDescription)
                {
                    return ((ICConfigurationDescription)element).getName();
                }
                // The "Use Active" string added on project selection is not a configuration, so it
                // falls back to toString and shows as itself.
                return super.getText(element);
            }
            
        });

        try
        {
            // If the C model can't be read, the catch below only prints the stack trace, leaving
            // the project combo without input and the configuration combo empty.
            final ICProject[] cproject = CoreModel.getDefault().getCModel().getCProjects();
            projectCombo.setContentProvider(new ArrayContentProvider());
            projectCombo.setInput(cproject);
            // The configuration combo is created above, so it already exists when this listener
            // first runs.
            projectCombo.addPostSelectionChangedListener(new ISelectionChangedListener()
            {
                
                /* (non-Javadoc)
                 * @see org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent)
                 */
                @Override
                public void selectionChanged(SelectionChangedEvent event)
                {
                    ArrayList<Object> configs = new ArrayList<Object>();
                    configs.add("Use Active");
                    ICProject project = (ICProject) ((StructuredSelection)event.getSelection()).getFirstElement();
                    // The project's resource is cast to IProject to fetch its CDT project
                    // description, and its configurations follow the "Use Active" entry, so a
                    // project with two configurations gives three entries.
                    configs.addAll(Arrays.asList(CoreModel.getDefault().getProjectDescription((IProject) project.getResource()).getConfigurations()));
                    configCombo.setInput(configs);
                    // Selecting index 0 makes "Use Active" the default after each project change,
                    // so any earlier configuration choice is dropped.
                    configCombo.setSelection(new StructuredSelection(configs.get(0)));
                }
                
            });
            // Selecting the first project runs the listener above, so the configuration list is
            // filled from the start; with no C projects both combos stay empty.
            if (cproject.length > 0)
            {
                projectCombo.setSelection(new StructuredSelection(cproject[0]));
            }
        }
        catch (CModelException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDefaults(ILaunchConfigurationWorkingCopy configuration)
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initializeFrom(ILaunchConfiguration configuration)
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void performApply(ILaunchConfigurationWorkingCopy configuration)
    {
        // Only the project combo's shown text is written, under the org.eclipse.cdt.launch project
        // attribute key. The radio choice, working set and configuration are not stored, and
        // initializeFrom reads nothing back.
        configuration.setAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", projectCombo.getCombo().getText());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return "Build";
    }

}
