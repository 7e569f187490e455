package it.jalsalix.standalone;

import static org.junit.jupiter.api.Assertions.fail;

import it.jalsalix.standalone.ui.SignPanel;
import it.jalsalix.utils.Config;
import it.jalsalix.utils.Constants;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the program as main does, against the request server stand-in started on a free port with
 * the sample data (or a test's own), and finds what it shows on the screen.
 */
abstract class AppTest {

	@TempDir
	Path dir;
	Path out;
	Process server;
	int port;
	Application app;

	@BeforeEach
	void clean() throws IOException {
		FileUtils.deleteDirectory(new File(Constants.tmpDir));
		out = Files.createDirectory(dir.resolve("out"));
	}

	@AfterEach
	void stop() throws Exception {
		edt(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
			return null;
		});
		if (server != null)
			server.destroy();
	}

	void startServer(String data) throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		server = new ProcessBuilder("python3", "stubs/server.py", String.valueOf(port), data, out.toString())
				.inheritIO().start();
		waitFor(() -> {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return true;
			} catch (IOException e) {
				return false;
			}
		});
	}

	/**
	 * Starts the program with config.properties holding the server's url and the given key=value
	 * lines.
	 */
	SignPanel start(String... settings) throws Exception {
		if (server == null)
			startServer("stubs/data");
		Path config = dir.resolve("config.properties");
		Files.writeString(config, "server.url=http://127.0.0.1:" + port + "/api/\nlicenza.rag=Prova\n"
				+ String.join("\n", settings) + "\n");
		app = new Application(new Config(config.toFile()));
		EventQueue.invokeLater(app::start);
		return find(SignPanel.class, p -> true);
	}

	static <T> T edt(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		EventQueue.invokeAndWait(task);
		return task.get();
	}

	/**
	 * Waits for a condition, checked on the event thread.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int n = 0; n < 600; n++) {
			if (edt(condition))
				return;
			Thread.sleep(100);
		}
		fail("tempo scaduto");
	}

	/**
	 * Waits for a showing component of the given type in any window.
	 */
	static <T> T find(Class<T> type, Predicate<T> match) throws Exception {
		Object[] found = new Object[1];
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && (found[0] = search(w, type, match)) != null)
					return true;
			return false;
		});
		return type.cast(found[0]);
	}

	private static <T> T search(Component c, Class<T> type, Predicate<T> match) {
		if (type.isInstance(c) && c.isShowing() && match.test(type.cast(c)))
			return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				T found = search(child, type, match);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * Clicks a showing, enabled button later on the event thread, since it may open a modal dialog.
	 */
	static void click(String text) throws Exception {
		AbstractButton button = find(AbstractButton.class, b -> text.equals(b.getText()) && b.isEnabled());
		EventQueue.invokeLater(button::doClick);
	}

	/**
	 * Waits for a message dialog and closes it, returning its message.
	 */
	static String message() throws Exception {
		JOptionPane pane = find(JOptionPane.class, p -> true);
		String text = String.valueOf(pane.getMessage());
		edt(() -> {
			Window window = (Window) pane.getTopLevelAncestor();
			window.dispose();
			return null;
		});
		return text;
	}

}
