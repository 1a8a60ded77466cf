/*
 * Captures what a controller pushes into a view interface so a test can read the resulting report.
 * view() builds a dynamic proxy over any view interface. A call to getViewCache hands back a page
 * cache that writes into the cache map. Any other call with exactly one argument is recorded in
 * pushed under the method name, and every call on the proxy except getViewCache returns null.
 * loadReport first requires the host pre-check to print "result: true", then drives
 * loadAnalyseReport with the DTO from the same args file. cell and amount read the Book pushed
 * through updateReport, so that push must already have happened.
 */
package kd.tmc.cff.business.mvc.controller.analysereport;

import java.io.File;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import host.HostRunSupport;
import kd.bos.form.IPageCache;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportQueryDTO;
import kd.tmc.cff.business.mvc.view.analysereport.IAnalyseReportView;
import kd.tmc.cff.spread.widget.core.Book;
import kd.tmc.cff.spread.widget.core.Cell;

/**
 * A view that keeps what a controller pushes to it (the Book as objects whose cells a test reads), and
 * The report on the example data: the host runner's pre-check (which loads the data), then loadAnalyseReport.
 */
public final class ReportViewCapture {

    /**
     * Unknown JSON properties are skipped, integral numbers arrive as Long (so an id such as 311
     * matches a Long), and fields are bound directly whatever their visibility, so DTOs without
     * setters still fill.
     */
    private static final ObjectMapper JSON = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .enable(DeserializationFeature.USE_LONG_FOR_INTS)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

    /**
     * Keyed by view method name, so a second call to the same method overwrites the first value.
     */
    public final Map<String, Object> pushed = new HashMap<>();
    public final Map<String, String> cache = new HashMap<>();

    /** The file of the view.downloadFile call that a run printed. */
    public static Path downloaded(String printed) throws Exception {
        // Group 1 is the file URI inside the first downloadFile call in the output, up to the
        // closing quote.
        Matcher url = Pattern.compile("view.downloadFile\\(\"(file:[^\"]+)\"\\)").matcher(printed);
        // The whole printed output becomes the exception message, so a failing test shows what the
        // run wrote.
        if (!url.find()) {
            throw new IllegalStateException(printed);
        }
        // Paths.get(URI) needs a file-scheme URI, which the pattern guarantees by requiring the
        // "file:" prefix.
        return Paths.get(new URI(url.group(1)));
    }

    public static ReportViewCapture loadReport(String argsFile) throws Exception {
        // The pre-check runs through the host runner on the args file, and only its printed text
        // is inspected.
        String printed = HostRunSupport.run("call", "AnalyseReportController", "beforeLoadParamCheck", argsFile);
        if (!printed.contains("result: true")) {
            throw new IllegalStateException(printed);
        }
        ReportViewCapture capture = new ReportViewCapture();
        // The same args file feeds the pre-check and, through arg, the query DTO, so both steps
        // see the same parameters.
        new AnalyseReportController(capture.view(IAnalyseReportView.class)).loadAnalyseReport(arg(argsFile, AnalyseReportQueryDTO.class));
        return capture;
    }

    public static <T> T arg(String argsFile, Class<T> type) throws Exception {
        // Only element 0 of the top-level "args" array is converted to the requested type, and any
        // further elements are ignored.
        return JSON.convertValue(JSON.readTree(new File(argsFile)).get("args").get(0), type);
    }

    public <V> V view(Class<V> type) {
        // The lambda compiles only because IPageCache has a single abstract two-argument method,
        // so every put goes straight into the cache map.
        IPageCache viewCache = (key, value) -> cache.put(key, value);
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {type},
                (proxy, m, args) -> {
                    // Matched by name alone, so overloads of getViewCache all get the same cache.
                    if ("getViewCache".equals(m.getName())) {
                        return viewCache;
                    }
                    // args is null for methods with no parameters, and calls with two or more
                    // arguments are dropped, so only single-argument pushes are kept.
                    if (args != null && args.length == 1) {
                        pushed.put(m.getName(), args[0]);
                    }
                    return null;
                }));
    }

    /**
     * Returns the first cell at exactly that row and column, and throws IllegalStateException when
     * no cell sits there.
     */
    public Cell cell(int row, int col) {
        return ((Book) pushed.get("updateReport")).getSheet().getCellList().stream()
                .filter(c -> c.getRow() == row && c.getCol() == col).findFirst().orElseThrow(IllegalStateException::new);
    }

    public BigDecimal amount(int row, int col) {
        // Goes through the value's string form, so a Long 150 becomes BigDecimal 150, while a null
        // value gives the text "null" and a NumberFormatException.
        return new BigDecimal(String.valueOf(cell(row, col).getValue()));
    }
}
