/*
 * Checks that a command line file in the app's external files directory decides the startup path.
 * With the external-files flag set in the manifest meta-data and a file holding
 * -AndroidNoStartupMovie, the splash starts no movie and logs the ordinary-splash line.
 */
package app.startup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import com.evrivel.unreal.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CommandLineFileTest {

	@Test
	public void theProjectsCommandLineInTheExternalFilesDirectoryWinsOverTheAsset() throws Exception {
		// feedClip registers the clip's media info, so a movie could start, and only the command
		// line keeps it off.
		MovieHost.feedClip();
		Application app = RuntimeEnvironment.getApplication();
		Bundle meta = new Bundle();
		meta.putBoolean("com.evrivel.unreal.GameActivity.bUseExternalFilesDir", true);
		// The meta-data is set on Robolectric's package info before the activity is built, so it
		// is in place when the splash starts.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
		// The file goes to <external files>/UnrealGame/<package name>/uecommandline.txt, and
		// mkdirs is needed because Files.write does not create parent directories.
		File project = new File(app.getExternalFilesDir(null), "UnrealGame/" + app.getPackageName());
		project.mkdirs();
		Files.write(new File(project, "uecommandline.txt").toPath(), "-AndroidNoStartupMovie\n".getBytes());

		Robolectric.buildActivity(SplashActivity.class).setup();
		assertFalse(StartupMovie.isRunning());
		assertTrue(MovieHost.log().contains("no -AndroidStartupMovie -- ordinary splash"));
	}
}
