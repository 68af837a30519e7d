/*
 * Extends the basic welcome page with a horizontally scrolling row of icon buttons, one for each
 * flagged stack unit that has an icon property, and a wrapping label below them. Clicking a button
 * shows that unit's description in the label; units without an icon are skipped.
 */
package com.ralvelor.jennic.eclipse.bsn.intro;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.bind.DatatypeConverter;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.jface.layout.RowLayoutFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;

public class StackSelectionIntro extends StackIntro
{
	private ScrolledComposite scrollPane;
	private Label description;

	@Override
	public void createPartControl(Composite parent)
	{
		createMainComposite(parent);

		// Added to the grid after the widgets made by createMainComposite, so it appears below
		// them.
		scrollPane = new ScrolledComposite(mainComposite, SWT.BORDER | SWT.H_SCROLL);
		scrollPane.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		Composite stackComposite = new Composite(scrollPane, SWT.NONE);
		stackComposite.setLayout(RowLayoutFactory.fillDefaults().type(SWT.HORIZONTAL).create());

		for (IInstallableUnit iu : getAvailableStacks(null))
		{
			String icon = iu.getProperty("com.ralvelor.jennic.bsn.iu.icon", null);
			if (icon != null)
			{
				Image image;
				if (icon.startsWith("data:"))
				{
					// Decode the base64 payload that follows the data URI header
					byte[] data = DatatypeConverter.parseBase64Binary(icon.substring(icon.indexOf(',') + 1));

					image = new Image(PlatformUI.getWorkbench().getDisplay(), new ByteArrayInputStream(data));
				}
				else
				{
					// Any other icon is a URL; one that can't be read shows the missing image.
					try
					{
						image = ImageDescriptor.createFromURL(new URL(icon)).createImage();
					}
					catch (MalformedURLException e)
					{
						image = ImageDescriptor.getMissingImageDescriptor().createImage();
					}
				}
				// Added to the inherited list so the part's dispose frees it.
				images.add(image);

				Button button = new Button(stackComposite, SWT.NONE);
				button.setLayoutData(new RowData());
				button.setImage(image);
				// The unit is stored on the button so the listener can recover it from the event
				// source.
				button.setData(iu);
				button.addSelectionListener(new SelectionAdapter()
				{
					@Override
					public void widgetSelected(SelectionEvent e)
					{
						IInstallableUnit iu = (IInstallableUnit) ((Button) e.getSource()).getData();
						String text = iu.getProperty("org.eclipse.equinox.p2.description");
						// The description field is read at click time; it is created after this
						// loop, which works because no click can arrive before this method
						// returns.
						description.setText(text != null ? text : "");
					}
				});
			}
		}

		// ScrolledComposite shows its content at the content's own size, so the row is sized to
		// its preferred extent before being set as content.
		stackComposite.setSize(stackComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));

		description = new Label(mainComposite, SWT.WRAP);
		description.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		description.setText("Some Text");

		scrollPane.setContent(stackComposite);
	}
}
