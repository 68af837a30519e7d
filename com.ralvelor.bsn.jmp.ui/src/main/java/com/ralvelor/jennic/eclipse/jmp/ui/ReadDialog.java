/*
 * Shows a dialog where the user picks a programmer port, chooses whether to read flash, EEPROM or
 * both, and names the target files, then records those choices for a read job. create() builds the
 * widgets and then calls loadSettings, which restores the port settings and the recent file lists.
 * The port callback enables Read only while a programmer is connected, and enables the EEPROM
 * controls only when that chip reports EEPROM. okPressed stores the settings and captures the
 * filenames before the widgets are disposed. The filename getters then expand ${mac} using the
 * address captured at port selection.
 */
package com.ralvelor.jennic.eclipse.jmp.ui;

import com.ralvelor.bsn.service.serial.ISerialService;
import com.ralvelor.jennic.programmer.ChipDetails;
import com.ralvelor.jennic.programmer.Programmer;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.variables.IStringVariableManager;
import org.eclipse.core.variables.IValueVariable;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.layout.RowLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.dialogs.PatternFilter;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class ReadDialog extends TrayDialog {

	/**
	 * Dialog-settings keys for the recent-file lists of each region; entry 0 is the one selected
	 * when the dialog opens.
	 */
	private static final String READ_FLASH_FILELIST = "jmp.read.flash.filelist";
	private static final String READ_EEPROM_FILELIST = "jmp.read.eeprom.filelist";
	
	private ProgrammerUI programmer;
	private Button flashCheck;
	/**
	 * Stays null unless the flash box was checked when Read was pressed; a null name makes the
	 * read job skip flash.
	 */
	private String flashFilename;
	private ComboViewer flashCombo;
	private Group eepromGroup;
	private Button eepromCheck;
	private String eepromFilename;
	private ComboViewer eepromCombo;
	/**
	 * Taken from the chip of the most recently selected programmer; expandVariables formats it
	 * into ${mac}.
	 */
	private long macAddress;
	
	public ReadDialog(Shell shell) {
		super(shell);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Read Device");
	}

	@Override
	public void create() {
		// super.create builds the widgets and button bar, so settings can only be loaded into the
		// combos and port group after it returns.
		super.create();
		loadSettings();
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite main = new Composite(parent, SWT.NONE);
		main.setLayoutData(	new GridData(SWT.FILL, SWT.FILL, true, false));
		main.setLayout(new GridLayout(1,true));
		
		programmer = new ProgrammerUI() {
			@Override
			protected void portSelected(Programmer programmer) {
				// A null programmer means no device is connected, so Read is disabled until a port
				// yields one.
				if (programmer != null) {
					ChipDetails details = programmer.getChipDetails();
					macAddress = details.getMacAddress();
					getButton(Window.OK).setEnabled(true);
					boolean hasEeprom = details.getEepromSize() > 0;
				
					// Each new port clears the EEPROM choice, so the user must opt in again for
					// the chip now attached.
					if (eepromCheck.getSelection()) {
						eepromCheck.setSelection(false);
					}
					
					// The children are the checkbox, the combo and the button row, so a chip with
					// EEPROM size 0 greys out the whole EEPROM section.
					for (Control c : eepromGroup.getChildren()) {
						c.setEnabled(hasEeprom);
					}					
				} else {
					getButton(Window.OK).setEnabled(false);
				}
			}
		};
		Group portGroup = programmer.portGroup(main, SWT.NONE);
		portGroup.setLayoutData(	new GridData(SWT.FILL, SWT.FILL, true, false));
		
		Group flashGroup = new Group(main, SWT.NONE);
		flashGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		flashGroup.setLayout(new GridLayout(1,false));
		flashGroup.setText("Flash");
		
		flashCheck = new Button(flashGroup, SWT.CHECK);
		flashCheck.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		flashCheck.setText("Read Flash");
		// Keeps the file combo usable only while its region is ticked.
		flashCheck.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				flashCombo.getCombo().setEnabled(flashCheck.getSelection());
			}
		});
		
		flashCombo = new ComboViewer(flashGroup, SWT.NONE);
		flashCombo.getCombo().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		flashCombo.getCombo().setText("");
		// The input is the String[] history from the dialog settings, shown as plain strings.
		flashCombo.setContentProvider(new ArrayContentProvider());
		flashCombo.setLabelProvider(new LabelProvider());
		
		createFileButtonGroup(flashGroup, flashCombo.getCombo(), "flash");
		
		eepromGroup = new Group(main, SWT.NONE);
		eepromGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		eepromGroup.setLayout(new GridLayout(1,false));
		eepromGroup.setText("EEPROM");
		
		eepromCheck = new Button(eepromGroup, SWT.CHECK);
		eepromCheck.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		eepromCheck.setText("Read EEPROM");
		eepromCheck.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				eepromCombo.getCombo().setEnabled(eepromCheck.getSelection());
			}
		});
		
		eepromCombo = new ComboViewer(eepromGroup, SWT.NONE);
		eepromCombo.getCombo().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		eepromCombo.getCombo().setText("");
		eepromCombo.setContentProvider(new ArrayContentProvider());
		eepromCombo.setLabelProvider(new LabelProvider());
		
		createFileButtonGroup(eepromGroup, eepromCombo.getCombo(), "eeprom");
		
		return portGroup;
	}
	
	/**
	 * Restores the saved state and selects the most recently used file of each region; both lists
	 * are skipped when absent or empty.
	 */
	private void loadSettings() {
		IDialogSettings settings = Activator.getDefault().getDialogSettings();
		programmer.loadSettings(settings);
		
		String[] flashFileList = settings.getArray(READ_FLASH_FILELIST);
		if (flashFileList != null && flashFileList.length > 0) {
			flashCombo.setInput(flashFileList);
			flashCombo.setSelection(new StructuredSelection(flashFileList[0]));
		}
		
		String[] eepromFileList = settings.getArray(READ_EEPROM_FILELIST);
		if (eepromFileList != null && eepromFileList.length > 0) {
			eepromCombo.setInput(eepromFileList);
			eepromCombo.setSelection(new StructuredSelection(eepromFileList[0]));
		}
		
		// Flash starts checked and EEPROM unchecked. Programmatic setSelection does not fire the
		// listeners, so the EEPROM combo is disabled directly here.
		flashCheck.setSelection(true);
		eepromCombo.getCombo().setEnabled(false);
	}
	
	private void saveSettings() {
		IDialogSettings settings = Activator.getDefault().getDialogSettings();
		programmer.saveSettings(settings);
		
		// The history is saved for both regions whether or not they are ticked. The returned name
		// is kept only for a ticked region, so an unticked one leaves its filename null.
		String filename = ProgramDialog.saveFileList(settings, flashCombo, READ_FLASH_FILELIST);
		if (flashCheck.getSelection()) {
			flashFilename = filename;
		}
		
		filename = ProgramDialog.saveFileList(settings, eepromCombo, READ_EEPROM_FILELIST);
		if (eepromCheck.getSelection()) {
			eepromFilename = filename;
		}
	}
	
	@Override
	protected void okPressed() {
		// Must run first: super.okPressed sets the OK return code and closes the dialog, disposing
		// the widgets that saveSettings reads.
		saveSettings();
		super.okPressed();
	}

	@Override
	public boolean close() {
		// On cancel or window close the port is released. After Read it stays open so the caller
		// can use getPort and getContext.
		if (getReturnCode() != Window.OK) {
			programmer.closePort();
		}
		
		return super.close();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		programmer.createLibraryVersionLabel(parent);
		
		// Cancel is the default button, so pressing Enter does not start a read.
		createButton(parent, IDialogConstants.OK_ID, "Read", false);
		createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", true);
	}

	/**
	 * Adds Workspace and File System buttons that write a path into the combo; fileSuffix names
	 * the default file when only a folder is chosen.
	 */
	private void createFileButtonGroup(Composite parent, final Combo combo, final String fileSuffix) {
		Composite buttonComp = new Composite(parent, SWT.NONE);
		buttonComp.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 2, 1));
		buttonComp.setLayout(RowLayoutFactory.fillDefaults().pack(false).create());
		
		Button button = new Button(buttonComp, SWT.PUSH);
		button.setText("Workspace...");
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {			
				ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(getShell(), new WorkbenchLabelProvider(), new WorkbenchContentProvider());
				dialog.setTitle("Select output location");
				dialog.setMessage("Select output file or directory");
				
				IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
				try {
					// Refreshing lets files created outside the workbench appear; a failed refresh
					// is ignored and the last known tree is shown.
					root.refreshLocal(IResource.DEPTH_INFINITE, null);
				} catch (CoreException e) {
				}
				
				dialog.setInput(root);
									
				PatternFilter filter = new PatternFilter() {
					@Override
					protected boolean isParentMatch(Viewer viewer, Object element) {
						if (viewer == null) {
							return true;
						}
						
						if (element instanceof IFolder) {
							return true;
						}
											
						return super.isParentMatch(viewer, element);
					}
				};
				
				filter.setPattern("*.bin");
				dialog.addFilter(filter);
				
				if (dialog.open() == ElementTreeSelectionDialog.OK) {
					IResource firstResult = (IResource)dialog.getFirstResult();
					String filename;
					
					// Picking file /proj/out/a.bin keeps a.bin and moves to folder /proj/out.
					// Picking folder /proj/out with suffix "flash" uses ${mac}_flash.bin instead.
					if (firstResult.getType() == IResource.FILE) {
						filename = firstResult.getName();
						firstResult = firstResult.getParent();
					} else {
						filename = "${mac}_" + fileSuffix + ".bin";
					}
					
					if (firstResult != null) {
						IStringVariableManager varManager = VariablesPlugin.getDefault().getStringVariableManager();
						// With the example above the combo gets ${workspace_loc}/proj/out/a.bin.
						// That expression is resolved later by expandVariables.
						String expression = varManager.generateVariableExpression("workspace_loc", null);				
						combo.setText(expression + firstResult.getFullPath().append(filename));			
					}	
				}
			}
		});
		
		button = new Button(buttonComp, SWT.PUSH);
		button.setText("File System...");
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String filePath = "";        

				// SWT.SAVE allows naming a file that does not yet exist. open returns null on
				// cancel, leaving the combo unchanged.
				FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
				dialog.setFilterNames(new String[] { "Binary Files"});				
				dialog.setFilterExtensions(new String[] { "*.bin"});

				filePath = dialog.open();
				
				if (filePath != null) {
					combo.setText(filePath);					
				}
			}
		});
	}
	
	/**
	 * @return The selected port
	 */
	public ISerialService.IComPort getPort() {
		return programmer.getPort();
	}
	
	/**
	 * @return The occurrence of ${mac} in filename replaced by actual mac address
	 */
	public String expandVariables(String filename) {
		// A temporary "mac" variable is registered, substituted along with others such as
		// workspace_loc, and removed in finally so it does not outlive the call. Null passes
		// straight through.
		if (filename != null) {
			try {
				IStringVariableManager varManager = VariablesPlugin.getDefault().getStringVariableManager();
				IValueVariable macVar = varManager.newValueVariable("mac", "Device MAC address");
				// Zero-padded 16-digit hex: 0x158d00001234 becomes 0000158d00001234, so
				// ${mac}_flash.bin becomes 0000158d00001234_flash.bin.
				macVar.setValue(String.format("%016x", macAddress));
				IValueVariable[] vars = new IValueVariable[] { macVar };
				varManager.addVariables(vars);
				
				try {
					// Undefined variables are reported as a CoreException. In that case, or if
					// registration fails, the trace is printed and the name is returned
					// unexpanded.
					filename = varManager.performStringSubstitution(filename, true);
				} finally {
					varManager.removeVariables(vars);
				}
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
		return filename;
	}

	/**
	 * @return Path of flash image file to read to
	 */
	public String getFlashFilename() {
		// Null when flash was not ticked, which tells ReadJob to skip flash.
		return expandVariables(flashFilename);
	}
	
	/**
	 * @return Path of eeprom image file to read to
	 */
	public String getEepromFilename() {
		return expandVariables(eepromFilename);
	}

	/**
	 * @return The programmer to use
	 */
	public Programmer getContext() {
		return programmer.getContext();
	}
}
