package cz.dranoza.dakado.multilobby;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import net.md_5.bungee.BungeeCord;

/**
 * Starts the stand-in proxy in the working folder as the README's start does: the built jar in
 * plugins/, loaded by the API's PluginManager. Tests drive it by console lines and read what it
 * printed. One host a JVM.
 */
final class Host {

	static BungeeCord proxy;
	static String startLog;
	static final Path CONFIG = Paths.get("plugins/MultiLobby/config.yml");
	static final ByteArrayOutputStream log = new ByteArrayOutputStream();

	/**
	 * edit, when given, is applied to the bundled config.yml, which is written before the start;
	 * otherwise the plugin copies it on its first run.
	 */
	static void start(UnaryOperator<String> edit, String... servers) throws Exception {
		if(Files.exists(Paths.get("plugins"))) {
			try(Stream<Path> old = Files.walk(Paths.get("plugins"))) {
				old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		Files.createDirectories(CONFIG.getParent());
		Files.copy(Paths.get("../MultiLobby.jar"), Paths.get("plugins/MultiLobby.jar"));
		Files.copy(Paths.get("/usr/share/GeoIP/GeoIP.dat"), Paths.get("plugins/GeoIP.dat"));
		if(edit != null) {
			Files.writeString(CONFIG, edit.apply(bundledConfig()));
		}
		PrintStream console = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) { console.write(b); log.write(b); }
			public void write(byte[] b, int off, int len) { console.write(b, off, len); log.write(b, off, len); }
		}, true, UTF_8));
		proxy = new BungeeCord(servers);
		proxy.start();
		startLog = log.toString(UTF_8);
	}

	static String bundledConfig() throws Exception {
		return Files.readString(Paths.get("../../src/main/resources/config.yml"));
	}

	/**
	 * Runs console lines and returns what was printed meanwhile.
	 */
	static String run(String... lines) {
		log.reset();
		for(String line : lines) {
			proxy.handle(line);
		}
		return log.toString(UTF_8);
	}

	/**
	 * Writes the bundled config with edit applied and reloads it with /mlreload at the console.
	 */
	static String reload(UnaryOperator<String> edit) throws Exception {
		Files.writeString(CONFIG, edit.apply(bundledConfig()));
		return run("mlreload");
	}

	static String server(String player) {
		return proxy.getPlayer(player).getServer().getInfo().getName();
	}

	/**
	 * Polls for up to 10 seconds.
	 */
	static boolean await(BooleanSupplier condition) throws InterruptedException {
		for(int i = 0; i < 100; i++) {
			if(condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	static boolean online(String server) {
		return (Boolean) call("StatusManager", "isOnline", server);
	}

	static Class<?> pluginClass(String name) throws ClassNotFoundException {
		return Class.forName("cz.dranoza.dakado.multilobby." + name, true, proxy.getPluginManager().getPlugin("MultiLobby").getClass().getClassLoader());
	}

	/**
	 * Calls a public static method of the loaded plugin through its class loader, as another
	 * plugin would; a failure comes back unchecked, so lambdas can call it too.
	 */
	static Object call(String className, String method, Object... args) {
		try {
			for(Method m : pluginClass(className).getMethods()) {
				boolean fits = m.getName().equals(method) && m.getParameterCount() == args.length;
				for(int i = 0; fits && i < args.length; i++) {
					fits = MethodType.methodType(m.getParameterTypes()[i]).wrap().returnType().isInstance(args[i]);
				}
				if(fits) {
					return m.invoke(null, args);
				}
			}
			throw new NoSuchMethodException(method);
		} catch(ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
