package co.galveren.e2care_foodexchange;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: the stub server in stubs/server (started once per run as its own process when
 * nothing answers on 443, stopped at exit), waiting for the app's background calls, and saving
 * a screen as target/screens/NAME.png.
 */
public final class Stub {
    private static Process server;

    private Stub() {}

    public static synchronized void start() throws Exception {
        if (answers()) return;
        String bin = System.getProperty("java.home") + "/bin/";
        List<String> javac = new ArrayList<>();
        javac.add(bin + "javac");
        javac.add("-d");
        javac.add("target/stub-classes");
        for (File f : new File("stubs/server").listFiles()) {
            if (f.getName().endsWith(".java")) javac.add(f.getPath());
        }
        if (new ProcessBuilder(javac).inheritIO().start().waitFor() != 0) throw new IOException("javac failed");
        server = new ProcessBuilder(bin + "java", "-cp", "target/stub-classes", "StubServer",
                "target/stub.p12", "changeit").inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 100 && !answers(); i++) Thread.sleep(200);
    }

    private static boolean answers() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 443), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Lets the app's AsyncTasks reach the server and their callbacks run, until done holds. */
    public static void until(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Posts a form to the stub server as another client would; returns the reply body. */
    public static String post(String url, String form) throws IOException {
        HttpURLConnection post = (HttpURLConnection) new URL(url).openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        if (post.getResponseCode() != 200) throw new IOException(url + " " + post.getResponseCode());
        try (Scanner in = new Scanner(post.getInputStream(), "UTF-8")) {
            return in.useDelimiter("\\A").hasNext() ? in.next() : "";
        }
    }

    /** Waits until no progress dialog of the app's background calls is showing. */
    public static void idle() throws Exception {
        final int[] quiet = {0};
        until(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof ProgressDialog && dialog.isShowing()) return (quiet[0] = 0) > 0;
            }
            return ++quiet[0] >= 3;
        });
    }

    public static void screen(Activity activity, String name) throws IOException {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
