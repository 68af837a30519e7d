/*
 * Builds a welcome page on the given parent: a white single-column grid with a centred header
 * image, a wrapping welcome label and a link that opens its target in an external browser. Images
 * made while building the page go into one shared list, which dispose empties. Subclasses reuse
 * this method and add their widgets to the same composite.
 */
package com.ralvelor.jennic.eclipse.bsn.intro;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.part.IntroPart;

public class BasicIntro extends IntroPart
{
	/**
	 * Every Image this part creates, here and in subclasses, is kept so dispose can free it,
	 * because SWT images hold native resources that their labels do not release.
	 */
	protected ArrayList<Image> images = new ArrayList<Image>();
	protected static ImageDescriptor image = Activator.imageDescriptorFromPlugin("com.ralvelor.bsn.intro", "images/header_800x500.jpg");
	protected Composite mainComposite;
	private static final String LINK_URL = "http://www.acme.example/techzones/wireless-connectivity/overview.html";

	public void createPartControl(Composite parent)
	{
		createMainComposite(parent);
	}

	public void createMainComposite(Composite parent)
	{
		Display display = PlatformUI.getWorkbench().getDisplay();
		// Set the main composite
		mainComposite = parent;
		mainComposite.setLayout(new GridLayout());
		mainComposite.setBackground(display.getSystemColor(SWT.COLOR_WHITE));

		Label headerLabel = new Label(mainComposite, SWT.NONE);
		// Each call creates a new native image from the shared descriptor, which is why it is
		// tracked for disposal.
		Image headerImage = image.createImage();
		images.add(headerImage);
		headerLabel.setImage(headerImage);
		headerLabel.setLayoutData(new GridData(SWT.CENTER, SWT.BEGINNING, false, false));

		Label label = new Label(mainComposite, SWT.WRAP);
		label.setText("Welcome to Beyond Studio for Acme.");

		label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		Link iuLink = new Link(parent, SWT.NONE);
		iuLink.setText("Please go the " + "<A href=\"" + LINK_URL + "\">" + "Acme Wireless Connectivity TechZone" + "</A> for more information or to download stacks for use with this toolchain.");
		iuLink.setBackground(parent.getBackground());
		// The anchor has an href, so e.text carries that href and the configured URL is opened;
		// failures are only printed.
		iuLink.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e)
			{
				try
				{
					IWorkbenchBrowserSupport wbs = PlatformUI.getWorkbench().getBrowserSupport();
					IWebBrowser wb = wbs.createBrowser(IWorkbenchBrowserSupport.AS_EXTERNAL, "stack-browser", "Browser", "Stack Information");
					wb.openURL(new URL(e.text));
				}
				catch (PartInitException e1)
				{
					e1.printStackTrace();
				}
				catch (MalformedURLException e1)
				{
					e1.printStackTrace();
				}
			}
		});
	}

	@Override
	public void standbyStateChanged(boolean standby)
	{
	}

	@Override
	public void setFocus()
	{
	}

	@Override
	public void dispose()
	{
		// Disposing then clearing leaves the list empty, so a later call has nothing left to
		// dispose.
		for (Image i : images)
			i.dispose();
		images.clear();
	}
}
