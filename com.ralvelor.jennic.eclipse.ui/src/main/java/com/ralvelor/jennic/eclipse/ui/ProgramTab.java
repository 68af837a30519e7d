/*
 * Edits a launch configuration that can hold several images to program, each in its own closable
 * CTabItem whose control is an ImageTab holding an image file path, a comma-separated port list,
 * an EEPROM mode and an EEPROM file. Images are keyed by an integer id stored as a hex string: the
 * IMAGES list orders them, and the FILES, CONNECTIONS, EEPROM_MODE and EEPROM_FILE maps hold each
 * field under that same key. initializeFrom disposes the tabs and rebuilds them from the
 * attributes, while performApply walks the current tabs in order and writes all five attributes
 * from scratch. The shared tabId counter tracks the largest id in use, so the add button always
 * creates a fresh one. Adds, closes, radio changes and edits to the image file and port fields
 * call updateLaunchConfigurationDialog so the dialog re-reads the tab.
 */
package com.ralvelor.jennic.eclipse.ui;

import com.ralvelor.jennic.eclipse.jmp.launch.ProgramJob.EepromMode;
import com.ralvelor.jennic.programmer.Connection;
import com.ralvelor.jennic.programmer.Programmer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.variables.IStringVariableManager;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jface.layout.RowLayoutFactory;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabFolder2Listener;
import org.eclipse.swt.custom.CTabFolderEvent;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.dialogs.ListSelectionDialog;
import org.eclipse.ui.dialogs.PatternFilter;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class ProgramTab extends AbstractLaunchConfigurationTab implements CTabFolder2Listener
{
	/**
	 * Largest id handed out or loaded so far; the add button pre-increments it, so after loading
	 * ids 0 and 3 the next new tab gets 4.
	 */
	int tabId = 0;
	/**
	 * One instance is shared by every image tab as the input of its port selection dialog.
	 */
	Programmer prog = new Programmer();


	Composite mainComposite;
	/**
	 * Holds one CTabItem per image; its item order is the order performApply writes to IMAGES.
	 */
	CTabFolder tabFolder;


	@Override
	public void createControl(Composite parent) {
		
		mainComposite = new Composite(parent, SWT.NONE);
		// setControl comes first because the help hookup reads the control back through
		// getControl.
		setControl(mainComposite);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(), getHelpContextId());
		GridLayout layout = new GridLayout();
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		mainComposite.setLayout(layout);
		mainComposite.setLayoutData(gd);
		mainComposite.setFont(parent.getFont());

		tabFolder = new CTabFolder(mainComposite, SWT.BORDER);
		tabFolder.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		tabFolder.setUnselectedCloseVisible(false);
		// Receives close events so the dialog is refreshed after a tab is removed; the other
		// folder events are ignored.
		tabFolder.addCTabFolder2Listener(this);
		
		ToolBar toolBar = new ToolBar(tabFolder, SWT.FLAT);
		ToolItem toolItem = new ToolItem(toolBar, SWT.PUSH);
		toolItem.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_ADD));
		toolItem.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// Incrementing before creating keeps the new id above every id loaded by
				// initializeFrom.
				tabId++;
				addGroup(tabId);
			}
		});
		// The add button sits in the folder's top-right corner rather than as a tab of its own.
		tabFolder.setTopRight(toolBar);
	}
	
	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		
	    List<String> images = new ArrayList<String>();
	    Map<String,String> eepromModeMap = new HashMap<String, String>();
	    
	    // Defaults to one image with id "0" in Erase PDM mode; FILES, CONNECTIONS and EEPROM_FILE
	    // stay unset, so initializeFrom falls back to empty maps and that tab's fields stay blank.
	    images.add("0");
	    eepromModeMap.put("0", EepromMode.ERASE_PDM.name());
		
	    configuration.setAttribute("IMAGES", images);	
	    configuration.setAttribute("EEPROM_MODE", eepromModeMap);
	}
	
	@Override
	public void initializeFrom(ILaunchConfiguration configuration) {
	       
		try {
			
			// Reset so the loop below leaves it at the largest loaded id rather than one kept from
			// an earlier configuration.
			tabId = 0;
			
			
	        // All attributes are read before any tab is disposed, so a read failure leaves the
	        // previous tabs in place; missing attributes fall back to empty collections, and no
	        // IMAGES means no tabs.
	        List<String> images = configuration.getAttribute("IMAGES", new ArrayList<String>());
	        Map<String,String> fileMap = configuration.getAttribute("FILES", new HashMap<String,String>());
	        Map<String,String> connMap = configuration.getAttribute("CONNECTIONS", new HashMap<String,String>());
	        Map<String,String> eepromModeMap = configuration.getAttribute("EEPROM_MODE", new HashMap<String,String>());
	        Map<String,String> eepromFileMap = configuration.getAttribute("EEPROM_FILE", new HashMap<String,String>());
	        
			// Remove tabFolder items
			for(CTabItem tab:tabFolder.getItems())
			{
				// Disposing an item also disposes its ImageTab through the dispose listener set in
				// the ImageTab constructor.
				tab.dispose();
			}
			
			// Add new Tabs and initialize
			for (String idStr : images)
			{
				// Ids are parsed as hex to match performApply, e.g. "a" becomes 10.
				int id = Integer.valueOf(idStr, 16);
				if(id > tabId)
				{
					tabId = id;
				}
				
				// Each new tab starts with blank fields and Erase PDM selected; only entries
				// present in the maps overwrite that.
				ImageTab tab = addGroup(id);
				
				String filename = fileMap.get(idStr);
				if(filename != null)
				{
					tab.filenameText.setText(filename);
				}
				
				String conn = connMap.get(idStr);
				if(conn != null)
				{
					tab.portText.setText(conn);
				}
				
				String eepromFile = eepromFileMap.get(idStr);
				if(eepromFile != null)
				{
					tab.eepromText.setText(eepromFile);
				}
				
				String eepromMode = eepromModeMap.get(idStr);
				// Every listed id needs an EEPROM_MODE entry holding an EepromMode constant name,
				// since valueOf accepts nothing else.
				tab.setEepromMode(EepromMode.valueOf(eepromMode));
			}
			
			tabFolder.setSelection(0);

		} catch (CoreException e) {
			e.printStackTrace();
		}
	}
	
	
	
	@Override
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
	        
	    // Everything is rebuilt from the tabs now shown, so a closed tab's entries drop out of
	    // every map.
	    List<String> images = new ArrayList<String>();
	    Map<String,String> fileMap = new HashMap<>();
	    Map<String,String> connMap = new HashMap<>();
	    Map<String,String> eepromModeMap = new HashMap<String, String>();
	    Map<String,String> eepromFileMap = new HashMap<String, String>();
	    
	    for(CTabItem tab:tabFolder.getItems())
		{
			// Every item's control is an ImageTab because items are created only in the ImageTab
			// constructor.
			ImageTab group = (ImageTab)tab.getControl();
			// Hex keys round-trip with initializeFrom: id 10 is written as "a".
			String id = Integer.toHexString(group.id);
			images.add(id);
			fileMap.put(id, group.filenameText.getText());
			connMap.put(id, group.portText.getText());
			eepromModeMap.put(id, group.getEepromMode().name());
			eepromFileMap.put(id, group.eepromText.getText());
		}
		
	    configuration.setAttribute("IMAGES", images);	
	    configuration.setAttribute("FILES", fileMap);
	    configuration.setAttribute("CONNECTIONS", connMap);
	    configuration.setAttribute("EEPROM_MODE", eepromModeMap);
	    configuration.setAttribute("EEPROM_FILE", eepromFileMap);
	}

	@Override
	public String getName() {
		return "Programming";
	}
	
	/*
	 * =========== PRIVATE STUFF ================
	 */
	
	private ImageTab addGroup(int id) {
		
		// The ImageTab constructor appends both the CTabItem and its contents to the folder; the
		// refresh then lets the dialog register the extra image as a change.
		ImageTab tab = new ImageTab(tabFolder, id);
		
		updateLaunchConfigurationDialog();
		return tab;
	}
	
	/**
	 * One image's editing panel and the control of its CTabItem; it listens to its own EEPROM
	 * radios so any mode change refreshes the dialog.
	 */
	private class ImageTab extends Composite implements SelectionListener
	{
		/**
		 * Key under which performApply stores this image's fields; it stays fixed for the tab's
		 * life.
		 */
		int id;
		Text filenameText;
		Text portText;
		Text eepromText;
		CTabItem tabItem;
		Group eepromGroup;
		
		public ImageTab(CTabFolder parent, int id) {
			super(parent, SWT.NONE);
			this.id = id;
			
			// SWT.CLOSE lets the user remove this image, which the folder reports through close.
			tabItem = new CTabItem(parent, SWT.CLOSE);
			tabItem.setText("Image");
			tabItem.setControl(this);
			// Disposing the item, when it is closed or the tabs are reloaded, leaves its control.
			tabItem.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					ImageTab.this.dispose();
				}
			});
			
			GridLayout layout = new GridLayout();
			GridData gd = new GridData(GridData.FILL_HORIZONTAL);
			this.setLayout(layout);
			this.setLayoutData(gd);
			this.setFont(mainComposite.getFont());
			
			Group group = new Group(this, SWT.NONE);
			group.setText("Image");
			group.setLayout(new GridLayout(3, true));
			gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.horizontalSpan = 2;
			group.setLayoutData(gd);
			
			//File selection area ====================================================
			Composite comp = new Composite(group, SWT.NONE);
			comp.setLayout(new GridLayout(2, true));
			gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.horizontalSpan = 3;
			comp.setLayoutData(gd);
			
			Label label = new Label(comp, SWT.NONE);
			label.setLayoutData(new GridData(GridData.BEGINNING, SWT.CENTER, false, false));
			label.setText("Image File:");
				
			filenameText = new Text(comp, SWT.SINGLE | SWT.BORDER | SWT.LEFT);
			gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
			filenameText.setLayoutData(gd);
			filenameText.setText(""); //$NON-NLS-1$
			filenameText.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					updateLaunchConfigurationDialog();
				}
			});
			// Both browse buttons write into filenameText, whose modify listener then refreshes
			// the dialog.
			createFileButtonGroup(comp, filenameText, 2);
			
			//Connection selection area ====================================================
			group = new Group(this, SWT.NONE);
			group.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 2, 1));
			group.setLayout(new GridLayout(2, false));
			group.setText("Connection");
			
			portText = new Text(group, SWT.SINGLE | SWT.BORDER | SWT.LEFT);
			portText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			portText.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					updateLaunchConfigurationDialog();
				}
			});
			
			Button button = new Button(group, SWT.PUSH);
			button.setLayoutData(new GridData(GridData.BEGINNING, SWT.CENTER, false, false));
			button.setText("Select ports...");
			button.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e)
				{
					// The shared Programmer is the dialog's input, and each checked result is
					// later cast to Connection.
					ListSelectionDialog dialog = new ListSelectionDialog(getShell(),
							prog, new ConnectionProvider(), new ConnectionLabelProvider(),
							"Select programming ports");
					dialog.setTitle("Select ports");
					// Cancelling leaves the port field unchanged.
					if(dialog.open() == Window.OK)
					{
						Object[] connections = dialog.getResult();
						// Names are joined with ", ", so picking connections named A and B writes
						// "A, B"; confirming with none checked clears the field.
						StringBuilder stb = new StringBuilder();
						for (Object c : connections) {
							if(stb.length() > 0)
							{
								stb.append(", ");
							}
							stb.append(((Connection)c).getName());
						}
						
						portText.setText(stb.toString());
					}
				}
			});
			
			//EEPROM ==================================================================
			eepromGroup = new Group(this, SWT.NONE);
			eepromGroup.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 2, 1));
			eepromGroup.setLayout(new GridLayout(3, false));
			eepromGroup.setText("EEPROM");
			
			button = new Button(eepromGroup, SWT.RADIO);
			button.setLayoutData(new GridData(GridData.BEGINNING, SWT.CENTER, false, false));
			button.setText("Erase PDM");
			// Each radio carries its EepromMode as data; setEepromMode and getEepromMode find
			// modes only through these data values.
			button.setData(EepromMode.ERASE_PDM);
			// Erase PDM is the initial mode of a new tab.
			button.setSelection(true);
			button.addSelectionListener(this);
			
			button = new Button(eepromGroup, SWT.RADIO);
			button.setLayoutData(new GridData(GridData.BEGINNING, SWT.CENTER, false, false));
			button.setText("Erase EEPROM");
			button.setData(EepromMode.ERASE_ALL);
			button.addSelectionListener(this);
			
			button = new Button(eepromGroup, SWT.RADIO);
			button.setLayoutData(new GridData(GridData.BEGINNING, SWT.CENTER, false, false));
			button.setText("Preserve EEPROM");
			button.setData(EepromMode.PRESERVE);
			button.addSelectionListener(this);
			
			button = new Button(eepromGroup, SWT.RADIO);
			button.setLayoutData(new GridData(GridData.BEGINNING, SWT.CENTER, false, false));
			button.setText("Load EEPROM:");
			button.setData(EepromMode.LOAD_IMAGE);
			button.addSelectionListener(this);
			// SWT sends selection events to the radio being deselected as well, so this one
			// listener both enables and disables the EEPROM file field.
			button.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					if(((Button)e.getSource()).getSelection())
					{
						eepromText.setEnabled(true);
					}
					else
					{
						eepromText.setEnabled(false);
					}
				}
			});
				
			eepromText = new Text(eepromGroup, SWT.SINGLE | SWT.BORDER | SWT.LEFT);
			eepromText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
			// Starts disabled to match the Erase PDM default.
			eepromText.setEnabled(false);
			// Span 3 puts the browse buttons on a row of their own below the radios and the field.
			createFileButtonGroup(eepromGroup, eepromText, 3);
		}
		
		/**
		 * Adds Workspace... and File System... buttons, right-aligned across span columns, that
		 * both write the chosen path into targetField; cancelling either dialog leaves the field
		 * as it was.
		 */
		private void createFileButtonGroup(Composite parent, final Text targetField, int span)
		{
			Composite buttonComp = new Composite(parent, SWT.NONE);
			buttonComp.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, span, 1));
			buttonComp.setLayout(RowLayoutFactory.fillDefaults().pack(false).create());
			
			Button button = new Button(buttonComp, SWT.PUSH);
			button.setText("Workspace...");
			button.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(getShell(),
							new WorkbenchLabelProvider(),
							new WorkbenchContentProvider());
					dialog.setTitle("Select an image");
					dialog.setMessage("Select an image file to program");
					dialog.setInput(ResourcesPlugin.getWorkspace().getRoot());
					PatternFilter filter = new PatternFilter() {
						@Override
						protected boolean isParentMatch(Viewer viewer, Object element) {
							// no viewer available: let every parent pass
							if(viewer == null)
							{
								return true;
							}
							return super.isParentMatch(viewer, element);
						}
					};
					// Limits the workspace tree to names matching *.bin.
					filter.setPattern("*.bin"); //$NON-NLS-1$
					dialog.addFilter(filter);

					if (dialog.open() == Window.OK) {
						IResource resource = (IResource)dialog.getFirstResult();
						if (resource != null) {
							IStringVariableManager varManager = VariablesPlugin.getDefault().getStringVariableManager();
							// Stores a workspace_loc variable expression such as
							// ${workspace_loc:/proj/app.bin} instead of an absolute path, keeping
							// the path relative to the workspace.
							String expression = varManager.generateVariableExpression("workspace_loc", resource.getFullPath().toString());//$NON-NLS-1$
							targetField.setText(expression);
						}
					}
				}
			});
			
			button = new Button(buttonComp, SWT.PUSH);
			button.setText("File System...");
			button.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					String filePath = ""; //$NON-NLS-1$
					FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
					dialog.setFilterNames(new String[] { "Binary Files" });//$NON-NLS-1$
					dialog.setFilterExtensions(new String[] { "*.bin" });//$NON-NLS-1$
					// open returns null on cancel, which the check below turns into a no-op.
					filePath = dialog.open();
					if (filePath != null) {
						targetField.setText(filePath);
					}
				}
			});
		}
		
		/**
		 * Selects exactly the radio whose data equals mode and clears the rest; if mode matches
		 * none, no radio stays selected.
		 */
		public void setEepromMode(EepromMode mode)
		{
			for(Control control:eepromGroup.getChildren())
			{
				if((control instanceof Button) && ((control.getStyle() & SWT.RADIO) != 0))
				{
					Button button = (Button)control;
					button.setSelection(button.getData().equals(mode));
				}
			}
			// Selecting in code sends no event to the Load EEPROM radio's listener.
			eepromText.setEnabled(mode == EepromMode.LOAD_IMAGE);
		}
		
		/**
		 * Returns the data of the first selected radio, or null when none is selected.
		 */
		public EepromMode getEepromMode()
		{
			for(Control control:eepromGroup.getChildren())
			{
				if((control instanceof Button) && ((control.getStyle() & SWT.RADIO) != 0))
				{
					Button button = (Button)control;
					if(button.getSelection())
					{
						return (EepromMode)button.getData();
					}
				}
			}

			return null;
		}
		
		/**
		 * Fires for every EEPROM radio change, including the deselected one, so the dialog
		 * re-reads the mode.
		 */
		public void widgetSelected(SelectionEvent e)
		{
			updateLaunchConfigurationDialog();
		}

		public void widgetDefaultSelected(SelectionEvent e)
		{
			widgetSelected(e);
		}
	}
	
	public void close(CTabFolderEvent event) {		
		
		// Deferred because close arrives before the item is disposed; running later lets the
		// dialog see the folder without the closed tab.
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
			public void run() {
				updateLaunchConfigurationDialog();
			}
		});
	}
	public void minimize(CTabFolderEvent event) {}
	public void maximize(CTabFolderEvent event) {}
	public void restore(CTabFolderEvent event) {}
	public void showList(CTabFolderEvent event) {}
}
