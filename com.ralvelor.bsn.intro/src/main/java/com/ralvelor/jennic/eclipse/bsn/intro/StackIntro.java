/*
 * Supplies p2 provisioning helpers for intro pages that list software stacks. It queries metadata
 * repositories for units flagged for the welcome page, checks whether a unit is in the running
 * profile, and resolves install and uninstall plans that run as user jobs after a license page or
 * a confirmation. The provisioning agent is looked up from the OSGi service registry and kept in a
 * field, so getAvailableStacks or isInstalled must run before the can, install and uninstall
 * methods, which open their sessions with it. Install and uninstall take a callback that runs once
 * the operation ends or is abandoned. A nested composite shows progress while forwarding it to
 * another monitor.
 */
package com.ralvelor.jennic.eclipse.bsn.intro;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.operations.InstallOperation;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.operations.UninstallOperation;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.equinox.p2.ui.AcceptLicensesWizardPage;
import org.eclipse.equinox.p2.ui.ProvisioningUI;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressIndicator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.osgi.framework.ServiceReference;

/**
 * Abstract intro part class that provides the plumbing for interacting with P2
 *
 */
public abstract class StackIntro extends BasicIntro
{
	/**
	 * A simple progress monitor that shows a progress bar and the current
	 * sub task, and forwards all progress to another monitor
	 *
	 */
	public class StackProgressMonitor extends Composite implements IProgressMonitor
	{
		/**
		 * Receives every call after the local display update is queued; it must be set through
		 * setProgressMonitor before any progress method runs, since each one dereferences it.
		 */
		private IProgressMonitor monitor;
		private ProgressIndicator indicator;
		private Label subTaskLabel;

		public StackProgressMonitor(Composite parent)
		{
			super(parent, SWT.NONE);

			// Taken from the parent so the sub task label blends with the page; the indicator
			// keeps its own background.
			Color background = parent.getBackground();

			FillLayout layout = new FillLayout();
			layout.type = SWT.VERTICAL;
			setLayout(layout);

			indicator = new ProgressIndicator(this);
			subTaskLabel = new Label(this, SWT.NONE);
			subTaskLabel.setBackground(background);
		}

        /**
         * Set the progress monitor that progress is forwarded to
         * @param monitor
         */
		public void setProgressMonitor(IProgressMonitor monitor)
		{
			this.monitor = monitor;
		}

		@Override
		public void beginTask(final String name, final int totalWork)
		{
			// Widget updates are posted to the UI thread with asyncExec so this monitor can be
			// driven from a job thread; the forwarded call runs at once on the caller's thread, so
			// the two can happen in either order.
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {

				@Override
				public void run()
				{
					indicator.beginTask(totalWork);
				}
			});
			monitor.beginTask(name, totalWork);
		}

		@Override
		public void done()
		{
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {

				@Override
				public void run()
				{
					indicator.done();
				}
			});
			monitor.done();
		}

		@Override
		public void internalWorked(double work)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean isCanceled()
		{
			return monitor.isCanceled();
		}

		@Override
		public void setCanceled(boolean value)
		{
			monitor.setCanceled(value);
		}

		@Override
		public void setTaskName(String name)
		{
			monitor.setTaskName(name);
		}

		@Override
		public void subTask(final String name)
		{
			System.out.println("Task: " + name);
			// The label text is set later on the UI thread, which is why the name parameter is
			// final.
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {

				@Override
				public void run()
				{
					subTaskLabel.setText(name);
				}
			});
			monitor.subTask(name);
		}

		@Override
		public void worked(final int work)
		{
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {

				@Override
				public void run()
				{
					indicator.worked(work);
				}
			});
			monitor.worked(work);
		}
	}

	protected static ImageDescriptor image = Activator.imageDescriptorFromPlugin("com.ralvelor.bsn.intro", "images/header.png");
	/**
	 * Shared state: reassigned, possibly to null, by getAvailableStacks and isInstalled, and read
	 * by canInstall, canUninstall, installIU and uninstallIU to open provisioning sessions.
	 */
	protected IProvisioningAgent agent;

	/**
	 * Return a set of installable units that can be displayed in a list
	 *
	 * @param monitor
	 *            A P2 monitor to block until the set of units is available
	 * @return the sorted units, or null if no provisioning agent is available
	 */
	public Collection<IInstallableUnit> getAvailableStacks(IProgressMonitor monitor)
	{
		ServiceReference<?> sr = Activator.getContext().getServiceReference(IProvisioningAgent.SERVICE_NAME);
		// Cleared first so that a missing service leaves no agent from an earlier call.
		agent = null;
		if (sr != null)
		{
			agent = (IProvisioningAgent) Activator.getContext().getService(sr);
			IMetadataRepositoryManager manager = (IMetadataRepositoryManager) agent.getService(IMetadataRepositoryManager.SERVICE_NAME);

			// The p2 query expression keeps only the latest version of each unit, then only units
			// whose property named by $0 equals true; $0 is bound to the flag name in the array.
			@SuppressWarnings("unchecked")
			IQueryResult<IInstallableUnit> result = manager.query(QueryUtil.createQuery("latest().select(x | x.properties[$0] == true)", new Object[] { "com.ralvelor.jennic.bsn.iu.show_on_welcome" }), monitor);

			// Sort by version qualifier descending, then by id
			SortedSet<IInstallableUnit> sortedIuSet = new TreeSet<IInstallableUnit>(new Comparator<IInstallableUnit>() {
				// Segment 3 is taken to be the qualifier and cast to String. Qualifiers compare
				// lexicographically and the result is negated, so a unit with qualifier "v2" sorts
				// before "v1"; equal qualifiers fall back to ascending id. Two units equal on both
				// keys count as one element, so the TreeSet keeps only the first one added.
				public int compare(IInstallableUnit o1, IInstallableUnit o2)
				{
					int version = ((String) o1.getVersion().getSegment(3)).compareTo((String) o2.getVersion().getSegment(3));
					if (version != 0)
						return -version;
					else
						return o1.getId().compareTo(o2.getId());
				}
			});
			sortedIuSet.addAll(result.toUnmodifiableSet());
			return sortedIuSet;
		}
		return null;
	}

	/**
	 * Check if the IU is installed in the running profile
	 *
	 * @param iu
	 * @return true if the profile holds properties for the IU
	 */
	@SuppressWarnings("unchecked")
	public boolean isInstalled(IInstallableUnit iu)
	{
		ServiceReference<?> sr = Activator.getContext().getServiceReference(IProvisioningAgent.SERVICE_NAME);
		agent = null;
		if (sr != null)
		{
			agent = (IProvisioningAgent) Activator.getContext().getService(sr);
			IProfileRegistry registry = (IProfileRegistry) agent.getService(IProfileRegistry.SERVICE_NAME);
			// SELF names the profile of the running installation.
			IProfile profile = registry.getProfile(IProfileRegistry.SELF);
			Map<String, String> properties = profile.getInstallableUnitProperties(iu);
			// An empty property map from the profile is taken to mean the unit is not installed.
			return !properties.isEmpty();
		}
		return false;
	}

	/**
	 * Create a link to the details of the IU if available
	 * @param parent
	 * @param iu
	 */
	public void createIuLink(Composite parent, IInstallableUnit iu, Object layoutData)
	{
		// Units without a description URL get no link at all, so the caller's layout must cope
		// with the absent widget.
		final String url = iu.getProperty("org.eclipse.equinox.p2.description.url");
		if (url != null)
		{
			Link iuLink = new Link(parent, SWT.NONE);
			iuLink.setLayoutData(layoutData);
			iuLink.setText("<A>" + url + "</A>");
			iuLink.setBackground(parent.getBackground());
			// The anchor has no href, so SWT reports the anchor text, which is the URL itself, in
			// e.text; the page opens in a workbench view browser rather than an external one.
			iuLink.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e)
				{
					try
					{
						IWorkbenchBrowserSupport wbs = PlatformUI.getWorkbench().getBrowserSupport();
						IWebBrowser wb = wbs.createBrowser(IWorkbenchBrowserSupport.AS_VIEW, "stack-browser", "Browser", "Stack Information");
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
	}

	/**
	 * Check if the IU can be installed
	 *
	 * @param iu
	 * @return
	 */
	public boolean canInstall(IInstallableUnit iu)
	{
		Collection<IInstallableUnit> toInstall = new HashSet<IInstallableUnit>();
		toInstall.add(iu);
		InstallOperation io = new InstallOperation(new ProvisioningSession(agent), toInstall);
		// resolveModal resolves synchronously on the calling thread without progress
		// reporting. OK means a provisioning plan was found.
		IStatus status = io.resolveModal(new NullProgressMonitor());
		// The status comes from planning only; nothing is changed in the profile.
		return status.isOK();
	}

	/**
	 * Check if the IU can be uninstalled
	 *
	 * @param iu
	 * @return
	 */
	public boolean canUninstall(IInstallableUnit iu)
	{
		Collection<IInstallableUnit> toUninstall = new HashSet<IInstallableUnit>();
		toUninstall.add(iu);
		UninstallOperation io = new UninstallOperation(new ProvisioningSession(agent), toUninstall);
		// Same check as canInstall, but planning removal of the unit from the running profile.
		IStatus status = io.resolveModal(new NullProgressMonitor());
		return status.isOK();
	}

	/**
	 * Install an IU
	 *
	 * @param iu
	 */
	public void installIU(final IInstallableUnit iu, final Runnable runnable)
	{
		Collection<IInstallableUnit> toInstall = new HashSet<IInstallableUnit>();
		toInstall.add(iu);
		final InstallOperation io = new InstallOperation(new ProvisioningSession(agent), toInstall);
		final ProvisioningUI p2ui = ProvisioningUI.getDefaultUI();
		// The plan is resolved before any dialog opens; the resolved operation is then passed to
		// the license page and later used to build the job.
		IStatus status = io.resolveModal(new NullProgressMonitor());
		if (status.isOK())
		{
			// The wizard's only page is license acceptance for this unit, and finishing does
			// nothing more, so OK from the dialog means the licenses were accepted.
			WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), new Wizard() {

				@Override
				public void addPages()
				{
					addPage(new AcceptLicensesWizardPage(p2ui.getLicenseManager(), new IInstallableUnit[] { iu }, io));
				}

				@Override
				public boolean performFinish()
				{
					return true;
				}
			});
			dialog.create();
			if (dialog.open() == Dialog.OK)
			{
				// setUser(true) marks the job as user-initiated so the platform shows its
				// progress; the listener posts the callback to the UI thread when the job ends,
				// whatever its result.
				Job installJob = io.getProvisioningJob(null);
				installJob.setUser(true);
				installJob.addJobChangeListener(new JobChangeAdapter() {

					@Override
					public void done(IJobChangeEvent event)
					{
						PlatformUI.getWorkbench().getDisplay().asyncExec(runnable);
					}
				});
				installJob.schedule();
			}
			else
			{
				// Cancelling the license page still runs the callback, so each path through this
				// method runs it once.
				runnable.run();
			}
		}
		else
		{
			// After a failed resolution the p2 resolution details are appended to the message
			// before the callback runs.
			MessageDialog.openError(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), "Install Error", "Unable to proceed with install. " + io.getResolutionDetails());
			runnable.run();
		}
	}

	/**
	 * Uninstall an IU
	 *
	 * @param iu
	 */
	public void uninstallIU(final IInstallableUnit iu, final Runnable runnable)
	{
		Collection<IInstallableUnit> toUninstall = new HashSet<IInstallableUnit>();
		toUninstall.add(iu);
		final UninstallOperation uo = new UninstallOperation(new ProvisioningSession(agent), toUninstall);
		// The user is asked before the plan is resolved; the answer matters only when resolution
		// succeeds, and a failed resolution shows the error whatever was answered.
		boolean proceed = MessageDialog.openConfirm(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), "Confirm Uninstall", "Removing this stack will remove all related SDK files including any modifications. Are you sure you wish to continue?");
		IStatus status = uo.resolveModal(new NullProgressMonitor());
		if (status.isOK())
		{
			if (proceed)
			{
				// As in installIU, the callback reaches the UI thread only after the job has
				// ended.
				Job uninstallJob = uo.getProvisioningJob(null);
				uninstallJob.setUser(true);
				uninstallJob.addJobChangeListener(new JobChangeAdapter() {

					@Override
					public void done(IJobChangeEvent event)
					{
						PlatformUI.getWorkbench().getDisplay().asyncExec(runnable);
					}
				});
				uninstallJob.schedule();
			}
			else
			{
				runnable.run();
			}
		}
		else
		{
			MessageDialog.openError(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), "Install Error", "Unable to proceed with uninstall. " + uo.getResolutionDetails());
			runnable.run();
		}
	}
}
