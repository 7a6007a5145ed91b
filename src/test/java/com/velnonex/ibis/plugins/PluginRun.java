package com.velnonex.ibis.plugins;

import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Runs a plugin as the engine does: created by class name, one input stream; module properties,
 * workflow variables and module XML; one output stream and five property output streams.
 */
public final class PluginRun {

	/** The five property output streams after the run; index 1 holds the updated workflow variables. */
	public final ByteArrayOutputStream[] propertyOut = new ByteArrayOutputStream[5];
	public final ByteArrayOutputStream out = new ByteArrayOutputStream();

	public static PluginRun run(Class<?> plugin, IBISPropertyHandler props, byte[] input) throws Exception {
		return run(plugin, props, new IBISPropertyHandler(), input);
	}

	public static PluginRun run(Class<?> plugin, IBISPropertyHandler props, IBISPropertyHandler wfVars, byte[] input)
			throws Exception {
		I_IBISPluginInterface p = (I_IBISPluginInterface) Class.forName(plugin.getName()).getDeclaredConstructor()
				.newInstance();
		PluginRun r = new PluginRun();
		for (int i = 0; i < 5; i++) {
			r.propertyOut[i] = new ByteArrayOutputStream();
		}
		p.execute(new InputStream[] { input == null ? null : new ByteArrayInputStream(input) },
				new InputStream[] { props.getInputStream(), wfVars.getInputStream(),
						new ByteArrayInputStream("<Module/>".getBytes(StandardCharsets.UTF_8)) },
				new OutputStream[] { r.out }, r.propertyOut);
		return r;
	}

	public String text() {
		return out.toString(StandardCharsets.UTF_8);
	}

	/** The workflow variables the plugin wrote back (property output stream 1). */
	public IBISPropertyHandler variables() throws Exception {
		return new IBISPropertyHandler(new ByteArrayInputStream(propertyOut[1].toByteArray()));
	}
}
