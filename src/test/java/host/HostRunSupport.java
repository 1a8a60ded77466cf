package host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;

/** Runs the host runner in-process on the example data and hands back what it printed. */
public final class HostRunSupport {

    static {
        // the example data is dated around this day
        System.setProperty("cff.today", System.getProperty("cff.today", "2026-12-16"));
    }

    private HostRunSupport() {
    }

    public static String run(String... args) {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            HostRunner.main(args);
        } catch (Exception e) {
            throw new IllegalStateException(out.toString(StandardCharsets.UTF_8), e);
        } finally {
            System.setOut(old);
        }
        String printed = out.toString(StandardCharsets.UTF_8);
        old.print(printed);
        return printed;
    }

    /** Loads the example data as a run does, for a test that then calls the module in-process. */
    public static void load() throws IOException {
        HostRunner.load(HostRunner.EXAMPLE_DATA);
    }

    /** A temporary copy of the example data with one change, for a run's --data. */
    public static String dataWith(Consumer<ObjectNode> change) throws IOException {
        ObjectMapper json = new ObjectMapper();
        ObjectNode data = (ObjectNode) json.readTree(new File(HostRunner.EXAMPLE_DATA));
        change.accept(data);
        Path file = Files.createTempFile("example-data", ".json");
        file.toFile().deleteOnExit();
        json.writeValue(file.toFile(), data);
        return file.toString();
    }

    /** A temporary copy of a file (e.g. call arguments) with one text replaced. */
    public static String variant(String file, String from, String to) throws IOException {
        Path copy = Files.createTempFile("variant", ".json");
        copy.toFile().deleteOnExit();
        Files.writeString(copy, Files.readString(Path.of(file)).replace(from, to));
        return copy.toString();
    }

    public static List<DynamicObject> stored(String entity) {
        return MemoryStore.list(entity);
    }

    public static DynamicObject stored(String entity, long id) {
        return MemoryStore.find(entity, id);
    }
}
