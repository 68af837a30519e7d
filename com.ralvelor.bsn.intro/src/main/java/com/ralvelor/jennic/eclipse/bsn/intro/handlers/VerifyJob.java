/*
 * Checks the installed files against their p2 artifacts on a background job. It gets the
 * provisioning agent, loads every known artifact repository and queries the running profile for
 * flagged units plus everything they require. For each such unit, it downloads every binary
 * artifact into a temp zip and compares each entry with the file at the same relative path under
 * the install location. An entry counts as missing if the file is absent, and as modified if the
 * sizes or bytes differ. The messages are only printed to standard output, and the job returns an
 * OK status either way.
 */
package com.ralvelor.jennic.eclipse.bsn.intro.handlers;

import com.ralvelor.jennic.eclipse.bsn.intro.Activator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.IRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.osgi.framework.ServiceReference;

public class VerifyJob extends Job
{
    public VerifyJob()
    {
        super("Verifying Installation");
    }

    @Override
    protected IStatus run(IProgressMonitor monitor)
    {
        ServiceReference<?> sr = Activator.getContext().getServiceReference(IProvisioningAgent.SERVICE_NAME);
        IProvisioningAgent agent = null;
        
        // With no provisioning agent service registered, nothing is checked and the job still
        // reports success.
        if (sr != null)
        {
            agent = (IProvisioningAgent) Activator.getContext().getService(sr);
            IArtifactRepositoryManager manager = (IArtifactRepositoryManager) agent.getService(IArtifactRepositoryManager.SERVICE_NAME);
            IProfileRegistry registry = (IProfileRegistry) agent.getService(IProfileRegistry.SERVICE_NAME);
            
            URI[] repositories = manager.getKnownRepositories(IRepositoryManager.REPOSITORIES_ALL);
            List<IArtifactRepository> repos = new ArrayList<IArtifactRepository>();
            for (URI uri : repositories)
            {
                try
                {
                    // A repository that fails to load is printed and skipped, so its artifacts are
                    // not compared.
                    repos.add(manager.loadRepository(uri, null));
                }
                catch (ProvisionException e)
                {
                    e.printStackTrace();
                }
            }
            
            // SELF names the profile of the running installation, so only what is installed here
            // is checked.
            IProfile profile = registry.getProfile(IProfileRegistry.SELF);
            // Takes the latest version of each unit whose property named by $0 equals true, then
            // follows their requirements transitively to add every unit they pull in.
            IQueryResult<IInstallableUnit> iuSet =  profile.query(QueryUtil.createQuery("latest().select(x | x.properties[$0] == true).traverse(parent | parent.requirements.collect(rc | select(iu | iu ~= rc)).flatten())", "com.ralvelor.jennic.bsn.iu.show_on_welcome"), new NullProgressMonitor());
            
            System.out.println("IUs : " + iuSet.toUnmodifiableSet().toString());
            
            ArrayList<String> errors = new ArrayList<String>();
            
            for (IInstallableUnit iu : iuSet)
            {
                try
                {
                    // One temp file per unit. Each binary artifact found for that unit replaces the
                    // one before it in the file, and its entries are then checked.
                    File temp = File.createTempFile("temp", ".zip");
                    FileOutputStream out = new FileOutputStream(temp);
                    try
                    {
                        for (IArtifactKey ak : iu.getArtifacts())
                        {
                            // Only artifacts with the "binary" classifier are compared; all other
                            // artifact keys of the unit are skipped.
                            if (ak.getClassifier().equals("binary"))
                            {
                                for (IArtifactRepository repo : repos)
                                {
                                    if  (repo.contains(ak))
                                    {
                                        IArtifactDescriptor ad = repo.createArtifactDescriptor(ak);
                                        System.out.println(ad + " " + out);
                                        // Truncating below the channel's position also moves the
                                        // position to 0, so the next download overwrites the file
                                        // from the start.
                                        out.getChannel().truncate(0);
                                        final IStatus status = repo.getArtifact(ad, out, new NullProgressMonitor());
                                        if (status.isOK())
                                        {
                                            System.out.println("Got artifact: " + temp.getAbsolutePath());
                                        
                                            // Get the location of the eclipse install
                                            URL url = Platform.getInstallLocation().getURL();
                                            // Entry names in the zip are resolved relative to this
                                            // folder, e.g. entry "a/b.txt" is checked at
                                            // root/a/b.txt.
                                            File root = new File(url.getFile());
                                        
                                            // Open the zip file
                                            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(temp)));
                                            try
                                            {
                                                ZipEntry entry;
                                                while ((entry = zis.getNextEntry()) != null)
                                                {
                                                    File file = new File(root, entry.getName());
                                                    monitor.subTask(entry.getName());
                                                    // Directory entries are only checked for existence;
                                                    // their contents are not compared.
                                                    if (!file.exists()) 
                                                    {
                                                        errors.add("File " + entry.getName() + " missing.");
                                                    }
                                                    else if (!entry.isDirectory())
                                                    {
                                                        // A size of -1 means the zip header does not give
                                                        // the size, so such entries go straight to the byte
                                                        // comparison.
                                                        if ((entry.getSize() != -1) && (entry.getSize() != file.length()))
                                                        {
                                                            errors.add("File " + entry.getName() + " modified.");
                                                        }
                                                        else
                                                        {
                                                            InputStream in = new BufferedInputStream(new FileInputStream(file));
                                                            try
                                                            {
                                                                // Compares byte by byte, stopping at the first
                                                                // differing byte or at the end of both streams;
                                                                // one ending first differs from the other's byte.
                                                                int zin = zis.read();
                                                                int fin = in.read();
                                                                while ((zin != -1) || (fin != -1))
                                                                {
                                                                    if (zin != fin)
                                                                    {
                                                                        errors.add("File " + entry.getName() + " modified.");
                                                                        break;
                                                                    }
                                                                    fin = in.read();
                                                                    zin = zis.read(); 
                                                                }
                                                            }
                                                            finally
                                                            {
                                                                in.close();
                                                            }
                                                        }
                                                    }
                                                    // Skips whatever of the entry was not read, for
                                                    // example after the comparison stops at the first
                                                    // difference.
                                                    zis.closeEntry();
                                                }
                                            }
                                            finally
                                            {
                                                zis.close();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    finally
                    {
                        // The stream is closed before the delete, and both run even if a download
                        // or comparison throws.
                        out.close();
                        temp.delete();
                    }
                }
                catch (IOException e)
                {
                    // An I/O failure stops the check for this unit only; messages already
                    // collected are kept and the next unit is checked.
                    e.printStackTrace();
                }
            }
            
            for (String e : errors)
            {
                System.out.println(e);
            }
        }
        // The status is OK even when errors were found; they appear only in the printed lines
        // above.
        return new Status(IStatus.OK, "com.ralvelor.bsn.intro", "Success");
    }

}
