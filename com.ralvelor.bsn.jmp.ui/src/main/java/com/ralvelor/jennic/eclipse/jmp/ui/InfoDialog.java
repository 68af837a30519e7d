/*
 * Shows a read-only summary of a chip reached through a programmer port: identity, MAC address,
 * bootloader, memory, device configuration, external flash settings, user data and the AES key.
 * createDialogArea builds the widgets, including a ProgrammerUI port group whose portSelected
 * callback sends the chosen Programmer to updateFields, which fills every label and table. Before
 * any port is selected, updateFields(null) fills the fields with placeholders. Dialog settings are
 * loaded once the widgets exist, saved when OK is pressed, and the port is closed whenever the
 * dialog closes.
 */
package com.ralvelor.jennic.eclipse.jmp.ui;

import com.ralvelor.jennic.programmer.BrownoutVoltage;
import com.ralvelor.jennic.programmer.CRPLevel;
import com.ralvelor.jennic.programmer.ChipDetails;
import com.ralvelor.jennic.programmer.DeviceConfig;
import com.ralvelor.jennic.programmer.ExternalFlashEncrypted;
import com.ralvelor.jennic.programmer.ExternalFlashLoad;
import com.ralvelor.jennic.programmer.FlashDetails;
import com.ralvelor.jennic.programmer.JtagAccess;
import com.ralvelor.jennic.programmer.Programmer;

import java.io.IOException;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class InfoDialog extends TrayDialog {

	/**
	 * Assigned in createDialogArea, which runs inside super.create(), so it is null until then;
	 * create, close, okPressed and createButtonsForButtonBar all rely on it being set.
	 */
	ProgrammerUI programmer;

	private Label bootVersion;

	private Label chipName;

	private Label chipID;

	/**
	 * Filled with one row per FlashDetails entry, with a name column and a size column.
	 */
	private Table flashSize;

	private Label ramSize;

	private Label eepromSize;

	private Label vbo;

	private Label crp;

	private Label jtag;

	private Label eflashLoad;

	private Label eflashEncrypt;

	/**
	 * Filled with three rows of four hex words, one row per user-data index 0 to 2.
	 */
	private Table userData;

	/**
	 * Four labels, one per 32-bit word of the key, in the order of the array that getAesKey
	 * returns.
	 */
	private Label[] aesKey;

	private Label macAddr;

	public InfoDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Device Info");
	}

	@Override
	public void create() {
		super.create();
		// Must follow super.create(), because that call builds the dialog area and creates the
		// ProgrammerUI this line uses.
		programmer.loadSettings(Activator.getDefault().getDialogSettings());
	}

	private String vboToString(BrownoutVoltage vbo){
		// The rest of the name is read as hundredths of a volt, so a constant named like VBO_195
		// would show as "1.95 V"; if the rest does not parse as a number, it is shown as it
		// stands.
		String name = vbo.name().replaceFirst("VBO_", "");

		try{
			return String.format("%1.2f V", Float.valueOf(name)/100);
		}catch (NumberFormatException e) {
			return name;
		}

	}

	private String crpToString(CRPLevel crp){
		// A name starting with LEVEL is shown by its last character only, so CRP_LEVEL1 would
		// become "Level 1". Any other name keeps its first letter and lowercases the rest, so
		// CRP_NONE would become "None".
		String name = crp.name().replaceFirst("CRP_", "");
		if (name.startsWith("LEVEL")){
			return String.format("Level %c", name.charAt(name.length()-1));
		}

		return name.substring(0,1).concat(name.substring(1).toLowerCase());
	}

	private String jtagToString(JtagAccess jtag){
		// A null argument makes the switch throw NullPointerException; the default branch only
		// covers constants not listed here.
		switch(jtag){
		case JTAG_DEFAULT:
			return "Default";
		case JTAG_ENABLE:
			return "Enabled";
		case JTAG_DISABLE_FLASH:
			return "Flash Disabled";
		case JTAG_DISABLE_CPU:
			return "CPU Disabled";
		case JTAG_DISABLE:
			return "Disabled";
		default:
			return "Unknown";
		}
	}

	private String efLoadToString(ExternalFlashLoad load){
		switch(load){
		case EXTERNAL_FLASH_LOAD_DEFAULT:
			return "Default";
		case EXTERNAL_FLASH_LOAD_DISABLE:
			return "Disabled";
		case EXTERNAL_FLASH_LOAD_ENABLE:
			return "Enabled";
		default:
			return "Unknown";
		}
	}

	private String efEncryptToString(ExternalFlashEncrypted encrypted){
		switch(encrypted){
		case EXTERNAL_FLASH_ENCRYPTED_DEFAULT:
			return "Default";
		case EXTERNAL_FLASH_ENCRYPTED_TRUE:
			return "True";
		case EXTERNAL_FLASH_ENCRYPTED_FALSE:
			return "False";
		default:
			return "Unknown";
		}
	}

	protected Control createDialogArea(Composite parent) {
		Composite main = new Composite(parent, SWT.NONE);
		main.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		main.setLayout(new GridLayout(1, false));

		// The anonymous subclass ties port selection to this dialog, so each newly selected device
		// refreshes every field through updateFields.
		programmer = new ProgrammerUI() {
			@Override
			protected void portSelected(Programmer programmer) {
				updateFields(programmer);
			}
		};
		Group portGroup = programmer.portGroup(main, SWT.NONE);
		portGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		TabFolder folder = new TabFolder(main, SWT.NONE);
		folder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		TabItem chipTab = new TabItem(folder, SWT.NONE);
		chipTab.setText("Chip");
		Composite chipPage = new Composite (folder, SWT.NONE);
		chipTab.setControl(chipPage);
		chipPage.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		chipPage.setLayout(new GridLayout(1, false));

		// The group builders assign the label and table fields, so they must run before
		// updateFields(null) below, which writes to every one of them.
		chipGroup(chipPage);
		macGroup(chipPage);
		bootGroup(chipPage);
		memGroup(chipPage);

		TabItem otpTab = new TabItem(folder, SWT.NONE);
		otpTab.setText("OTP");
		Composite otpPage = new Composite (folder, SWT.NONE);
		otpTab.setControl(otpPage);
		otpPage.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		otpPage.setLayout(new GridLayout(1, false));

		aesGroup(otpPage);
		configGroup(otpPage);
		flashGroup(otpPage);
		dataGroup(otpPage);

		// Puts placeholder text in the fields until a port is selected.
		updateFields(null);
		folder.pack();

		return portGroup;
	}

	private void updateFields(Programmer programmer){
		if ( programmer != null ){
			ChipDetails details = programmer.getChipDetails();
			DeviceConfig config = programmer.getDeviceConfig();

			chipName.setText(details.getChipName());
			chipID.setText(String.format("0x%08x", details.getChipId()));
			StringBuilder sb = new StringBuilder();
			// %016X always yields 16 hex digits. Each colon goes after a pair, and the offset
			// 2+i*3 counts the colons already inserted, so 0011223344556677 becomes
			// 00:11:22:33:44:55:66:77 with seven colons.
			sb.append(String.format("%016X",details.getMacAddress()));
			for( int i = 0; i < 7; i++){
				sb.insert(2+i*3, ':');
			}
			macAddr.setText(sb.toString());

			// Integer division truncates, so 32768 bytes shows as "32 KiB" and anything under 1024
			// bytes shows as "0 KiB".
			ramSize.setText(String.format("%d KiB", details.getRamSize()/1024));
			eepromSize.setText(String.format("%d B", details.getEepromSize()));
			bootVersion.setText(String.format("0x%08x", details.getBootloaderVersion()));

			// Old rows are cleared first so that switching devices does not add to the previous
			// list. Flash sizes are also shown in KiB and truncated.
			flashSize.removeAll();
			for( FlashDetails fd : details.getFlashDetails() ){
				TableItem item = new TableItem(flashSize, SWT.NONE);
				item.setText(0, fd.getFlashName());
				item.setText(1, Long.toString(fd.getFlashSize()/1024));
			}

			// With no config, these five labels keep whatever text they showed before, either the
			// placeholders or the previous device's values.
			if ( config != null ){
				vbo.setText(vboToString(config.getVbo()));
				crp.setText(crpToString(config.getCRP()));
				jtag.setText(jtagToString(config.getJtag()));
				eflashLoad.setText(efLoadToString(config.getExternalFlashLoad()));
				eflashEncrypt.setText(efEncryptToString(config.getExternalFlashEncrypted()));
			}

			// If a read throws, the rows added before the failure stay in the table, the AES
			// labels keep their old text, and the error only goes to the stack trace output.
			try {
				userData.removeAll();
				for( int i = 0; i < 3; i++){
					TableItem item = new TableItem(userData, SWT.NONE);
					// Only the first four words of each returned array are shown, each as eight
					// uppercase hex digits.
					int[] data = programmer.getUserData(i,null);
					for ( int j = 0; j < 4; j++){
						item.setText(j, String.format("%08X", data[j]));
					}
				}

				int[] data = programmer.getAesKey(null);
				for ( int j = 0; j < 4; j++){
					aesKey[j].setText(String.format("%08X", data[j]));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}else{
			chipName.setText("<Unknown>");
			chipID.setText("<Unknown>");

			// The placeholders for the MAC address and the key words are all-ones hex rather than
			// "<Unknown>", so they keep the same shape as real values.
			macAddr.setText("FF:FF:FF:FF:FF:FF:FF:FF");
			ramSize.setText("<Unknown>");
			eepromSize.setText("<Unknown>");
			bootVersion.setText("<Unknown>");

			flashSize.removeAll();

			vbo.setText("<Unknown>");
			crp.setText("<Unknown>");
			jtag.setText("<Unknown>");
			eflashLoad.setText("<Unknown>");
			eflashEncrypt.setText("<Unknown>");

			userData.removeAll();

			for ( int j = 0; j < 4; j++){
				aesKey[j].setText("FFFFFFFF");
			}
		}
	}

	private void chipGroup(Composite parent){
		Group chipGroup = new Group(parent, SWT.NONE);
		chipGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// Two equal-width columns, so each caption label sits beside its value label.
		chipGroup.setLayout(new GridLayout(2, true));
		chipGroup.setText("Chip");

		Label label = new Label(chipGroup, SWT.NONE);
		label.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, false));
		label.setText("Name:");
		chipName = new Label(chipGroup,SWT.NONE);

		label = new Label(chipGroup, SWT.NONE);
		label.setText("ID:");
		chipID = new Label(chipGroup,SWT.NONE);
	}

	private void macGroup(Composite parent){
		Group macGroup = new Group(parent, SWT.NONE);
		macGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		macGroup.setLayout(new GridLayout(1, true));
		macGroup.setText("MAC Address");

		macAddr = new Label(macGroup, SWT.NONE);
		macAddr.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
	}

	private void bootGroup(Composite parent){
		Group bootGroup = new Group(parent, SWT.NONE);
		bootGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		bootGroup.setLayout(new GridLayout(2, true));
		bootGroup.setText("Bootloader");

		Label label = new Label(bootGroup, SWT.NONE);
		label.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, false));
		label.setText("Version:");
		bootVersion = new Label(bootGroup,SWT.NONE);
	}

	private void memGroup(Composite parent){
		Group memGroup = new Group(parent, SWT.NONE);
		memGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		memGroup.setLayout(new GridLayout(2, true));
		memGroup.setText("Memory");

		Composite memComp = new Composite(memGroup, SWT.NONE);
		// The table spans both columns of the group, and its height is fixed by the hint so that
		// the RAM and EEPROM rows stay visible below it.
		GridData ld = new GridData(SWT.FILL, SWT.FILL, true, false,2,1);
		ld.heightHint = 75;
		memComp.setLayoutData(ld);
		TableColumnLayout tcl = new TableColumnLayout();
		memComp.setLayout(tcl);

		flashSize = new Table(memComp, SWT.HIDE_SELECTION | SWT.BORDER | SWT.V_SCROLL);
		flashSize.setLinesVisible(true);
		flashSize.setHeaderVisible(true);

		TableColumn column = new TableColumn(flashSize, SWT.NONE);
		// Weights 70 and 30 split the table width between the name and size columns; the second
		// numbers set each column's minimum width in pixels.
		tcl.setColumnData(column,new ColumnWeightData(70, 70,false));
		column.setText("Name");

		column = new TableColumn(flashSize, SWT.NONE);
		tcl.setColumnData(column,new ColumnWeightData(30, 30,false));
		column.setText("Size (KiB)");

		Label label = new Label(memGroup, SWT.NONE);
		label.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, false));
		label.setText("RAM Size:");
		ramSize = new Label(memGroup,SWT.NONE);

		label = new Label(memGroup, SWT.NONE);
		label.setText("EEPROM Size:");
		eepromSize = new Label(memGroup,SWT.NONE);
	}

	private void dataGroup(Composite main) {
		Group dataGroup = new Group(main, SWT.NONE);
		dataGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		dataGroup.setLayout( new FillLayout());
		dataGroup.setText("User Data");

		Composite dataComp = new Composite(dataGroup, SWT.NONE);
		TableColumnLayout tcl = new TableColumnLayout();
		dataComp.setLayout(tcl);

		// The table has no header row; each of its four columns has weight 20 and is at least 50
		// pixels wide.
		userData = new Table(dataComp, SWT.FULL_SELECTION);
		userData.setLinesVisible(true);
		for(int i = 0; i < 4; i++){
			TableColumn column = new TableColumn(userData, SWT.NONE);
			tcl.setColumnData(column,new ColumnWeightData(20, 50,false));
		}
	}

	private void configGroup(Composite main) {
		Group configGroup = new Group(main, SWT.NONE);
		configGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		configGroup.setLayout( new GridLayout(2, true));
		configGroup.setText("Device Config");

		Label label = new Label(configGroup, SWT.NONE);
		label.setText("Brownout Voltage:");
		label.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, false));
		vbo = new Label(configGroup, SWT.NONE);

		label = new Label(configGroup, SWT.NONE);
		label.setText("Code Protection:");
		crp = new Label(configGroup, SWT.NONE);

		label = new Label(configGroup, SWT.NONE);
		label.setText("JTAG:");
		jtag = new Label(configGroup, SWT.NONE);
	}

	private void flashGroup(Composite main) {
		Group flashGroup = new Group(main, SWT.NONE);
		flashGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		flashGroup.setLayout( new GridLayout(2, true));
		flashGroup.setText("External Flash");

		Label label = new Label(flashGroup, SWT.NONE);
		label.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, false));
		label.setText("Load:");
		eflashLoad = new Label(flashGroup,SWT.NONE);

		label = new Label(flashGroup, SWT.NONE);
		label.setText("Encrypted:");
		eflashEncrypt = new Label(flashGroup,SWT.NONE);
	}

	private void aesGroup(Composite main) {
		Group aesGroup = new Group(main, SWT.NONE);
		aesGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// Four equal columns put all four key words on a single row.
		aesGroup.setLayout( new GridLayout(4, true));
		aesGroup.setText("AES Key");
		aesKey = new Label[4];

		for(int i = 0; i < 4; i++){
			aesKey[i] = new Label(aesGroup, SWT.NONE);
			aesKey[i].setLayoutData(new GridData(SWT.CENTER, SWT.FILL, true, false));
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		// The dialog has only an OK button and no Cancel button; the library version label is
		// placed in the button bar before it.
		programmer.createLibraryVersionLabel(parent);
		createButton(parent, IDialogConstants.OK_ID, "OK", true);
	}

	@Override
	public boolean close() {
		// The port is closed before the shell is disposed. Because OK also ends in close(), the
		// port is closed whichever way the dialog is dismissed.
		programmer.closePort();
		return super.close();
	}

	@Override
	protected void okPressed() {
		// Settings are saved before super.okPressed() runs, which closes the dialog and disposes
		// the widgets the settings are read from.
		programmer.saveSettings(Activator.getDefault().getDialogSettings());
		super.okPressed();
	}
}
