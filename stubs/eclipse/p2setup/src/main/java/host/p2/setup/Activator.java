/*
 * Part of the IDE host stand-in (stubs/eclipse): does what the product's installer sets up for
 * p2. On the first start it creates the running profile (eclipse.p2.profile) over the
 * installation folder, and it adds the stacks update site named by jennic.stacks.repository to
 * the known repositories.
 */
package host.p2.setup;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	@Override
	public void start(BundleContext context) throws Exception {
		IProvisioningAgent agent = context.getService(context.getServiceReference(IProvisioningAgent.class));
		IProfileRegistry registry = agent.getService(IProfileRegistry.class);
		String profile = context.getProperty("eclipse.p2.profile");
		if (registry.getProfile(profile) == null) {
			String install = new File(new URL(context.getProperty("osgi.install.area")).getPath()).getAbsolutePath();
			Map<String, String> properties = new HashMap<>();
			properties.put(IProfile.PROP_INSTALL_FOLDER, install);
			properties.put(IProfile.PROP_CACHE, new File(install, "p2cache").getPath());
			properties.put(IProfile.PROP_ENVIRONMENTS, String.format("osgi.os=%s,osgi.ws=%s,osgi.arch=%s",
					context.getProperty("osgi.os"), context.getProperty("osgi.ws"), context.getProperty("osgi.arch")));
			registry.addProfile(profile, properties);
		}
		String stacks = context.getProperty("jennic.stacks.repository");
		if (stacks != null) {
			agent.getService(IMetadataRepositoryManager.class).addRepository(new URI(stacks));
			agent.getService(IArtifactRepositoryManager.class).addRepository(new URI(stacks));
		}
	}

	@Override
	public void stop(BundleContext context) throws Exception {
	}
}
