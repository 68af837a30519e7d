/*
 * Shows a dialog that gathers what is needed to program a serial device: the port and baud rate,
 * an image file, an EEPROM mode with an optional EEPROM file, and an optional new MAC address. The
 * Connection group comes from an anonymous ProgrammerUI, which reads the chip when a port is
 * picked and calls back into the dialog to fill the MAC fields and the title message. File lists,
 * EEPROM mode, port and baud are restored from the plugin's dialog settings when the dialog is
 * built and written back in okPressed. After OK the caller reads the choices through the getters,
 * and the port claimed during selection is still held.
 */
package com.ralvelor.jennic.eclipse.jmp.ui;

import com.ralvelor.bsn.service.serial.ISerialService;
import com.ralvelor.jennic.eclipse.jmp.launch.ProgramJob;
import com.ralvelor.jennic.eclipse.jmp.launch.ProgramJob.EepromMode;
import com.ralvelor.jennic.programmer.ChipDetails;
import com.ralvelor.jennic.programmer.Programmer;

import java.util.ArrayList;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.variables.IStringVariableManager;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.RowLayoutFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.dialogs.PatternFilter;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

@SuppressWarnings("restriction")
public class ProgramDialog extends TitleAreaDialog {
	/**
	 * Keys into the plugin dialog settings; the same keys are read in createDialogArea and written
	 * in okPressed.
	 */
	private static final String PROG_IMAGE_FILELIST = "jmp.prog.image.filelist";
	private static final String PROG_EEPROM_FILELIST = "jmp.prog.eeprom.filelist";
	private static final String PROG_EEPROM_MODE = "jmp.prog.eeprom.mode";

	ComboViewer imageCombo;
	String[] imageFileList;
	private Group eepromGroup;
	ComboViewer eepromCombo;
	String[] eepromFileList;

	public ProgramDialog(Shell parentShell) {
		super(parentShell);
	}

	/**
	 * Eight hex byte fields, most significant byte first. okPressed treats the first field being
	 * enabled as the sign that a new MAC address was requested.
	 */
	Text[] addrText = new Text[8];

	private ProgrammerUI programmer;
	private String imageFilename;
	private ProgramJob.EepromMode eepromMode;
	private String eepromFilename;
	private Long macAddress;

	/**
	 * Descriptor shared by all instances; each dialog makes its own Image from it in
	 * createContents and disposes that Image in close.
	 */
	private static ImageDescriptor image = Activator.imageDescriptorFromPlugin("com.ralvelor.bsn.jmp.ui", "icons/jn51xx_title.png");

	private Image titleImage;


	@Override
	public void create() {
		// super.create() builds the dialog area, which creates the port and baud combos, so
		// loadSettings can only run after it.
		super.create();

		programmer.loadSettings(Activator.getDefault().getDialogSettings());

		this.setTitle("Program serial device");
	}

	@Override
	protected Control createContents(Composite parent) {

		titleImage = image.createImage();
		this.setTitleImage(titleImage);

		return super.createContents(parent);
	}

	@Override
	public boolean close() {
		titleImage.dispose();
		return super.close();
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		IDialogSettings settings = Activator.getDefault().getDialogSettings();

		// Reports the result of reading the chip after a port is picked. On success the sizes are
		// given in KiB, so 131072 bytes of RAM shows as 128k, and only the first flash bank is
		// reported. On failure the MAC fields are set from -1, which shows FF in all eight.
		programmer = new ProgrammerUI() {

			@Override
			protected void portSelected(Programmer programmer) {

				if (programmer != null) {
					ChipDetails details = programmer.getChipDetails();
					long ramSize = details.getRamSize() / 1024;
					long flashSize = details.getFlashDetails()[0].getFlashSize() / 1024;
					setMacAddress(details.getMacAddress());
					setMessage(String.format("Found %s device with %dk RAM and %dk Flash", details.getChipName(), ramSize, flashSize));
					setErrorMessage(null);
				} else {
					setErrorMessage(String.format("Failed to read chip details on %s", portCombo.getCombo().getText()));
					setMacAddress(-1L);
				}
			}
		};

		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		composite.setLayout(new GridLayout(1, false));

		programmer.portGroup(composite, SWT.NONE);

		Group fileGroup = new Group(composite, SWT.NONE);
		fileGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		fileGroup.setLayout(new GridLayout(1, false));
		fileGroup.setText("File");

		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.widthHint = 500;
		imageCombo = new ComboViewer(fileGroup, SWT.NONE);
		imageCombo.getCombo().setLayoutData(gd);
		imageCombo.getCombo().setText("");
		imageCombo.setContentProvider(new ArrayContentProvider());
		imageCombo.setLabelProvider(new LabelProvider());

		createFileButtonGroup(fileGroup, imageCombo, new GridData(SWT.END, SWT.CENTER, false, false, 2, 1));

		eepromGroup = new Group(composite, SWT.NONE);
		eepromGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		eepromGroup.setLayout(new GridLayout(3, false));
		eepromGroup.setText("EEPROM");

		// Each radio button carries its EepromMode as widget data. Restoring and okPressed find
		// the mode through getData, not through the label.
		Button button = new Button(eepromGroup, SWT.RADIO);
		button.setLayoutData(new GridData(GridData.BEGINNING, SWT.CENTER, false, false, 3, 1));
		button.setText("Erase PDM");
		button.setData(EepromMode.ERASE_PDM);
		button.setSelection(true);

		button = new Button(eepromGroup, SWT.RADIO);
		button.setLayoutData(new GridData(GridData.BEGINNING, SWT.CENTER, false, false, 3, 1));
		button.setText("Erase EEPROM");
		button.setData(EepromMode.ERASE_ALL);

		button = new Button(eepromGroup, SWT.RADIO);
		button.setLayoutData(new GridData(GridData.BEGINNING, SWT.CENTER, false, false, 3, 1));
		button.setText("Preserve EEPROM");
		button.setData(EepromMode.PRESERVE);

		button = new Button(eepromGroup, SWT.RADIO);
		button.setLayoutData(new GridData(GridData.BEGINNING, SWT.CENTER, false, false));
		button.setText("Load EEPROM:");
		button.setData(EepromMode.LOAD_IMAGE);

		eepromCombo = new ComboViewer(eepromGroup, SWT.NONE);
		eepromCombo.getCombo().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		eepromCombo.getCombo().setText("");
		eepromCombo.setContentProvider(new ArrayContentProvider());
		eepromCombo.setLabelProvider(new LabelProvider());
		eepromCombo.getCombo().setEnabled(false);

		// Only the Load button gets a listener. SWT also sends a selection event to a radio button
		// when it loses the selection, so the EEPROM combo is disabled again when another mode is
		// picked.
		button.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				if (((Button)e.getSource()).getSelection()) {
					eepromCombo.getCombo().setEnabled(true);
				} else {
					eepromCombo.getCombo().setEnabled(false);
				}
			}
		});

		createFileButtonGroup(eepromGroup, eepromCombo, new GridData(SWT.END, SWT.CENTER, false, false, 3, 1));

		Group addrGroup = new Group(composite, SWT.NONE);
		addrGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		addrGroup.setLayout(new GridLayout(8, false));
		addrGroup.setText("MAC Address");

		button = new Button(addrGroup, SWT.CHECK);
		button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 8, 1));
		button.setText("Set new MAC address");
		// Ticking the box enables the eight byte fields and shows a warning. Unticking disables
		// them, and okPressed then leaves macAddress untouched.
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				if (((Button)e.getSource()).getSelection()) {
					setMessage("Setting the MAC address is a one time only operation that may render the device unbootable.", IMessageProvider.WARNING);

					for (Text t : addrText) {
						t.setEnabled(true);
					}
				} else {
					setMessage(null);
					for (Text t : addrText) {
						t.setEnabled(false);
					}
				}
			}
		});

		for (int ix = 0; ix < 8; ix++ ) {
			addrText[ix] = new Text(addrGroup, SWT.SINGLE | SWT.BORDER | SWT.LEFT);
			addrText[ix].setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			addrText[ix].setText("00");
			addrText[ix].setEnabled(false);
			// Selecting the first two characters on focus lets a typed byte replace the old one.
			addrText[ix].addFocusListener(new FocusAdapter() {
				@Override
				public void focusGained(FocusEvent e) {
					((Text) e.getSource()).setSelection(0, 2);
				}
			});
		}

		// Restore combo controls to previous states
		imageFileList = settings.getArray(PROG_IMAGE_FILELIST);
		// saveFileList puts the last used entry first, so index 0 restores the previous choice.
		if (imageFileList != null && imageFileList.length > 0) {
			imageCombo.setInput(imageFileList);
			imageCombo.setSelection(new StructuredSelection(imageFileList[0]));
		}

		try {
			// Enum.valueOf throws NullPointerException when no mode is stored and
			// IllegalArgumentException for an unknown name. Both are ignored, so Erase PDM stays
			// selected with the combo disabled, and eepromMode stays null until OK.
			eepromMode = EepromMode.valueOf(settings.get(PROG_EEPROM_MODE));
			for (Control control : eepromGroup.getChildren()) {
				if (control instanceof Button && (control.getStyle() & SWT.RADIO) != 0) {
					Button b = (Button) control;
					b.setSelection(b.getData() == eepromMode);
				}
			}
			eepromCombo.getCombo().setEnabled(eepromMode == EepromMode.LOAD_IMAGE);
		} catch (IllegalArgumentException e) {
		} catch (NullPointerException e) {
		}

		eepromFileList = settings.getArray(PROG_EEPROM_FILELIST);
		if (eepromFileList != null && eepromFileList.length > 0) {
			eepromCombo.setInput(eepromFileList);
			eepromCombo.setSelection(new StructuredSelection(eepromFileList[0]));
		}

		return composite;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {

		programmer.createLibraryVersionLabel(parent);

		// Program is the OK button, and Cancel is the default button, so Enter does not start
		// programming.
		createButton(parent, IDialogConstants.OK_ID, "Program", false);
		createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", true);
	}

	/**
	 * Adds Workspace and File System buttons that write the chosen path into the given combo's
	 * text only. The path joins the stored list later, through saveFileList in okPressed.
	 */
	private void createFileButtonGroup(Composite parent, final ComboViewer viewer, Object layoutData) {

		Composite buttonComp = new Composite(parent, SWT.NONE);
		buttonComp.setLayoutData(layoutData);
		buttonComp.setLayout(RowLayoutFactory.fillDefaults().pack(false).create());

		Button button = new Button(buttonComp, SWT.PUSH);
		button.setText("Workspace...");
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				ElementTreeSelectionDialog dialog =
					new ElementTreeSelectionDialog(ProgramDialog.this.getShell(),
						new WorkbenchLabelProvider(),
						new WorkbenchContentProvider());
				dialog.setTitle("Select an image");
				dialog.setMessage("Select an image file to program");

				IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();

				try {
					// Refreshing first lets files changed outside Eclipse appear in the tree. A
					// failed refresh is ignored and the tree shows what is already known.
					root.refreshLocal (IResource.DEPTH_INFINITE, null);
				} catch (CoreException e) {
				}

				dialog.setInput(root);

				// With no viewer given, every element counts as a parent match. Otherwise the
				// normal check applies, so folders that lead to *.bin files stay visible.
				PatternFilter filter = new PatternFilter() {
					@Override
					protected boolean isParentMatch(Viewer viewer, Object element) {
						if (viewer == null) {
							return true;
						}
						return super.isParentMatch(viewer, element);
					}
				};

				filter.setPattern("*.bin");
				dialog.addFilter(filter);

				// User pressed cancel
				if (dialog.open() != ElementTreeSelectionDialog.OK) {
					return;
				}

				IResource resource = (IResource)dialog.getFirstResult();

				// User didn't select a resource
				if (resource == null) {
					return;
				}

				IStringVariableManager varManager = VariablesPlugin.getDefault().getStringVariableManager();
				// A workspace file is stored as a variable expression, for example /proj/out.bin
				// becomes ${workspace_loc:/proj/out.bin}. getFilename resolves it to a file system
				// path.
				String expression = varManager.generateVariableExpression("workspace_loc", resource.getFullPath().toString());
				viewer.getCombo().setText(expression);
			}
		});

		button = new Button(buttonComp, SWT.PUSH);
		button.setText("File System...");
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String filePath = "";

				FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
				dialog.setFilterNames (new String [] {"Binary Files"});
				dialog.setFilterExtensions (new String [] {"*.bin"});
				filePath = dialog.open ();

				// FileDialog.open returns null when the user cancels, which leaves the combo
				// unchanged.
				if (filePath == null) {
					return;
				}

				viewer.getCombo().setText(filePath);
			}
		});
	}

	@Override
	protected void okPressed() {
		IDialogSettings settings = Activator.getDefault().getDialogSettings();

		// Port, baud and the file lists are saved before the MAC check, so they are kept even when
		// a bad byte keeps the dialog open. saveSettings also caches the baud rate that
		// getBaudRate returns.
		programmer.saveSettings(settings);

		imageFilename = saveFileList(settings, imageCombo, PROG_IMAGE_FILELIST);
		// Only one radio button can be selected, and the loop stops at the first selected one it
		// finds.
		for (Control control : eepromGroup.getChildren()) {
			if (control instanceof Button && (control.getStyle() & SWT.RADIO) != 0) {
				Button button = (Button) control;
				if (button.getSelection()) {
					this.eepromMode = (EepromMode) button.getData();
					settings.put(PROG_EEPROM_MODE, this.eepromMode.name());
					break;
				}
			}
		}

		eepromFilename = saveFileList(settings, eepromCombo, PROG_EEPROM_FILELIST);

		if (addrText[0].isEnabled()) {
			macAddress = 0L;
			for (Text t : addrText) {
				// Each field is parsed as hex and shifted in. For example, 01 02 03 04 05 06 07 08
				// gives 0x0102030405060708. A field that is no byte in hex keeps the dialog open.
				int value;
				try {
					value = Integer.parseInt(t.getText(), 16);
				} catch (NumberFormatException e) {
					value = -1;
				}
				if (value < 0 || value > 0xFF) {
					macAddress = null;
					setErrorMessage(String.format("%s is not a MAC address byte", t.getText()));
					return;
				}
				macAddress = macAddress << 8 | value;
			}
		}

		// OK does not release the port, unlike cancel and window close, because the caller
		// programs through getPort and getContext.
		super.okPressed();
	}

	@Override
	protected void cancelPressed() {

		programmer.closePort();
		super.cancelPressed();
	}

	@Override
	protected void handleShellCloseEvent() {

		programmer.closePort();
		super.handleShellCloseEvent();
	}

	/**
	 * Keeps a most recently used list of at most ten entries with the current text first and
	 * duplicates dropped. For example, current "b" with input {"a","b","c"} stores {"b","a","c"}.
	 * The current text is stored even when it is empty, and the raw text is returned, which may
	 * still contain variable expressions.
	 */
	static String saveFileList(IDialogSettings settings, ComboViewer viewer, String key) {

		String current = viewer.getCombo().getText();

		ArrayList<String> files = new ArrayList<>(10);

		files.add(current);

		// The input is set only when a list was restored, so it is null on first use.
		String[] fileList = (String[]) viewer.getInput();

		if (fileList != null) {
			for (String file : fileList) {
				if (!files.contains(file)) {
					files.add(file);
				}
				if (files.size() == 10) {
					break;
				}
			}
		}

		settings.put(key, files.toArray(new String[files.size()]));

		return current;
	}

	/**
	 * Fills the fields from the low byte upward, so 0x0102030405060708 puts "08" in the last field
	 * and "01" in the first.
	 */
	private void setMacAddress(long macAddress) {

		for (int ix = addrText.length - 1; ix >= 0; ix--) {
			addrText[ix].setText(String.format("%02X", macAddress & 0xFF));
			macAddress >>= 8;
		}
	}

	/**
	 * Resolves variables such as ${workspace_loc:...} in the stored image name. If resolving fails
	 * with CoreException, the trace is printed and null is returned.
	 */
	public String getFilename() {

		String filename = null;

		try {
			filename = VariablesPlugin.getDefault().getStringVariableManager().
					performStringSubstitution(imageFilename, true);
		} catch (CoreException e) {
			e.printStackTrace();
		}

		return filename;
	}

	public EepromMode getEepromMode() {
		return eepromMode;
	}

	public String getEepromFilename() {
		return eepromFilename;
	}

	public Programmer getContext() {
		return programmer.getContext();
	}

	public ISerialService.IComPort getPort() {
		return programmer.getPort();
	}

	public Long getMacAddress() {
		return macAddress;
	}

	public int getBaudRate() {
		return programmer.getBaudRate();
	}
}
