/*
 * Runs Jetifier with its default configuration over each file path given as an argument, writing
 * each result to a temporary sibling file and then moving it over the original.
 */
import com.android.tools.build.jetifier.core.config.Config;
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import com.android.tools.build.jetifier.processor.TransformationResult;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

/** Build tool: rewrites pre-androidx AARs (android.support.*) to androidx in place. */
public class Jetify {
    public static void main(String[] args) throws Exception {
        Config config = ConfigParser.INSTANCE.loadDefaultConfig();
        Processor processor = Processor.Companion.createProcessor3(config, false, false, true, false, false, null);
        for (String path : args) {
            File in = new File(path);
            // Missing paths and directories are skipped silently.
            if (!in.isFile()) continue;
            // Writing to a separate file keeps the input intact while it is read, e.g. lib.aar
            // goes to lib.aar.jetified.tmp.
            File out = new File(in.getParentFile(), in.getName() + ".jetified.tmp");
            TransformationResult r = processor.transform2(Collections.singleton(new FileMapping(in, out)), true, false);
            // REPLACE_EXISTING is needed since the original still exists here.
            Files.move(out.toPath(), in.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("jetify: " + in.getName() + " (libraries modified: " + r.getNumberOfLibsModified() + ")");
        }
    }
}
