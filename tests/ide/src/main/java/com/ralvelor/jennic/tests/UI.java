package com.ralvelor.jennic.tests;

import static org.junit.Assert.fail;

import com.ralvelor.bsn.service.serial.ISerialService;
import com.ralvelor.jennic.eclipse.jmp.launch.Activator;
import com.ralvelor.jennic.programmer.Connection;
import com.ralvelor.jennic.programmer.ConnectionType;
import com.ralvelor.jennic.programmer.Programmer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;

/**
 * Helpers that drive the workbench from the test thread, and the stand-in devices.
 */
public class UI {
	private static final Set<String> finished = ConcurrentHashMap.newKeySet();

	static {
		Job.getJobManager().addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				finished.add(event.getJob().getName());
			}
		});
	}

	/** Waits until a job of that name has finished since the last wait for it. */
	public static void waitForJob(String name) {
		waitFor(name, () -> finished.remove(name));
	}

	public static Display display() {
		return PlatformUI.getWorkbench().getDisplay();
	}

	public static <T> T ui(Callable<T> call) {
		Object[] result = new Object[1];
		RuntimeException[] error = new RuntimeException[1];
		display().syncExec(() -> {
			try {
				result[0] = call.call();
			} catch (Exception e) {
				error[0] = new RuntimeException(e);
			}
		});
		if (error[0] != null) {
			throw error[0];
		}
		@SuppressWarnings("unchecked")
		T value = (T) result[0];
		return value;
	}

	public static void ui(Runnable run) {
		ui(() -> {
			run.run();
			return null;
		});
	}

	/** Runs a command as the menu does; a dialog it opens stays open. */
	public static void command(String id) {
		display().asyncExec(() -> {
			try {
				PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(id, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}

	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting for " + what);
			}
			try {
				Thread.sleep(100);
				display().syncExec(() -> {});
			} catch (InterruptedException e) {
				fail("Interrupted");
			}
		}
	}

	/** The open shell of the JFace window of that class. */
	public static Shell shell(String windowClass) {
		Shell[] found = new Shell[1];
		waitFor(windowClass, () -> (found[0] = ui(() -> {
			for (Shell s : display().getShells()) {
				if (s.isVisible() && s.getData() instanceof Window
						&& s.getData().getClass().getName().endsWith(windowClass)) {
					return s;
				}
			}
			return null;
		})) != null);
		return found[0];
	}

	public static List<Control> controls(Composite parent) {
		List<Control> all = new ArrayList<>();
		for (Control c : parent.getChildren()) {
			all.add(c);
			if (c instanceof Composite) {
				all.addAll(controls((Composite) c));
			}
		}
		return all;
	}

	/** The texts of the shell's labels and text fields. */
	public static List<String> texts(Shell shell) {
		return ui(() -> {
			List<String> texts = new ArrayList<>();
			for (Control c : controls(shell)) {
				if (c instanceof Label) {
					texts.add(((Label) c).getText());
				} else if (c instanceof Text) {
					texts.add(((Text) c).getText());
				}
			}
			return texts;
		});
	}

	/** Clicks the button later, on the UI thread, for a button that opens a modal dialog. */
	public static void pressLater(Button b) {
		display().asyncExec(() -> b.notifyListeners(SWT.Selection, new Event()));
	}

	/** Clicks the shell's button with that text (a check box or radio is set first). */
	public static void press(Shell shell, String text) {
		ui(() -> {
			for (Control c : controls(shell)) {
				if (c instanceof Button && text.equals(((Button) c).getText().replace("&", ""))) {
					Button b = (Button) c;
					if ((b.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0) {
						b.setSelection(true);
					}
					b.notifyListeners(SWT.Selection, new Event());
					return;
				}
			}
			fail("No button " + text);
		});
	}

	/** Picks the item in the shell's combo that lists it, as the user does. */
	public static void select(Shell shell, String item) {
		ui(() -> {
			for (Control c : controls(shell)) {
				if (c instanceof Combo && Arrays.asList(((Combo) c).getItems()).contains(item)) {
					((Combo) c).select(Arrays.asList(((Combo) c).getItems()).indexOf(item));
					c.notifyListeners(SWT.Selection, new Event());
				}
			}
		});
	}

	/** The serial port service that the plug-ins share. */
	public static ISerialService service() {
		return (ISerialService) Activator.getContext()
				.getService(Activator.getContext().getServiceReference(ISerialService.class.getName()));
	}

	public static IDialogSettings settings(String bundle) {
		return PlatformUI.getDialogSettingsProvider(Platform.getBundle(bundle)).getDialogSettings();
	}

	/** New, erased devices on these ports only. */
	public static void devices(String... ports) throws IOException {
		File dir = new File(System.getenv("PROGRAMMER_DEVICES"));
		dir.mkdirs();
		for (File f : dir.listFiles()) {
			f.delete();
		}
		for (String port : ports) {
			new File(dir, port).createNewFile();
		}
	}

	public static File image(String name, int length) throws IOException {
		byte[] data = new byte[length];
		new Random(length).nextBytes(data);
		File file = new File(System.getenv("PROGRAMMER_DEVICES"), "../" + name).getCanonicalFile();
		Files.write(file.toPath(), data);
		return file;
	}

	public interface Work {
		void run(Programmer prg) throws IOException;
	}

	/** Works on the device at that port directly, through the library. */
	public static void device(String port, Work work) throws IOException {
		Programmer prg = new Programmer();
		prg.openConnection(new Connection(port, ConnectionType.SERIAL));
		try {
			prg.readChipDetails();
			work.run(prg);
		} finally {
			prg.closeConnection();
			prg.delete();
		}
	}

	public static byte[] read(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}
}
