// Stand-in for the external prediction (time-series) service that TrainModelServiceImpl calls:
// a JDK HttpServer on localhost answering POST /predict/submit, /predict/query and /predict/result.
// The forecast is a moving average: each future value is the mean of the last WINDOW values
// (earlier forecasts included); fitted values use the WINDOW values before each point.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PredictServer {

    private static final int WINDOW = 3;
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN);

    // Results are kept as files, so a later run of the host can still ask for them.
    private static final Path STORE = Paths.get(System.getProperty("java.io.tmpdir"), "cff-predict");
    private HttpServer server;

    public PredictServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/predict/submit", ex -> handle(ex, PredictServer::submit));
        server.createContext("/predict/query", ex -> handle(ex, PredictServer::query));
        server.createContext("/predict/result", ex -> handle(ex, PredictServer::result));
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private static void handle(HttpExchange ex, Function<JsonNode, ObjectNode> handler) throws IOException {
        int code = 200;
        ObjectNode reply;
        try (InputStream in = ex.getRequestBody()) {
            reply = handler.apply(MAPPER.readTree(in.readAllBytes()));
        } catch (RuntimeException e) {
            code = 400;
            reply = status(null, "FAILED", String.valueOf(e.getMessage()));
        }
        byte[] out = MAPPER.writeValueAsBytes(reply);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static ObjectNode status(String taskId, String status, String message) {
        ObjectNode node = MAPPER.createObjectNode();
        node.put("task_id", taskId);
        node.put("status", status);
        node.put("message", message);
        return node;
    }

    private static ObjectNode submit(JsonNode req) {
        String taskId = req.path("task_id").asText("");
        if (taskId.isEmpty()) {
            taskId = UUID.randomUUID().toString();
        }
        int periods = Math.max(1, req.path("forecast_periods").asInt(1));
        String step = req.path("forecast_period_type").asText(req.path("period").asText("M"));
        List<String> times = new ArrayList<>();
        Map<String, List<BigDecimal>> series = new LinkedHashMap<>();
        readSeries(req.path("time_series_data"), times, series);
        if (series.isEmpty()) {
            return status(taskId, "FAILED", "time_series_data holds no numeric series");
        }
        ObjectNode data = MAPPER.createObjectNode();
        ArrayNode factTime = data.putArray("facttime");
        times.forEach(factTime::add);
        ArrayNode predTime = data.putArray("fpredtime");
        nextTimes(times, step, periods).forEach(predTime::add);
        ArrayNode details = data.putArray("fpreddetail");
        for (Map.Entry<String, List<BigDecimal>> e : series.entrySet()) {
            details.add(forecast(e.getKey(), e.getValue(), periods));
        }
        ObjectNode result = status(taskId, "SUCCESS", "finished");
        result.set("data", data);
        try {
            Files.createDirectories(STORE);
            Files.write(file(taskId), MAPPER.writeValueAsBytes(result));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return status(taskId, "SUCCESS", "submitted");
    }

    private static ObjectNode query(JsonNode req) {
        String taskId = req.path("task_id").asText();
        return find(taskId) != null ? status(taskId, "SUCCESS", "finished") : status(taskId, "FAILED", "unknown task");
    }

    private static ObjectNode result(JsonNode req) {
        String taskId = req.path("task_id").asText();
        ObjectNode result = find(taskId);
        return result != null ? result : status(taskId, "FAILED", "unknown task");
    }

    private static ObjectNode find(String taskId) {
        try {
            return Files.isRegularFile(file(taskId)) ? (ObjectNode) MAPPER.readTree(file(taskId).toFile()) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Path file(String taskId) {
        return STORE.resolve(taskId.replaceAll("[^A-Za-z0-9_.-]", "_") + ".json");
    }

    // time_series_data = TimeSeriesDataDTO: {"time_index": [...], "target_values": {"<field>": [...]}}.
    private static void readSeries(JsonNode ts, List<String> times, Map<String, List<BigDecimal>> series) {
        ts.path("time_index").forEach(t -> times.add(t.asText()));
        for (Iterator<Map.Entry<String, JsonNode>> it = ts.path("target_values").fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> f = it.next();
            List<BigDecimal> values = new ArrayList<>();
            f.getValue().forEach(v -> values.add(v.decimalValue()));
            series.put(f.getKey(), values);
        }
    }

    private static ObjectNode forecast(String field, List<BigDecimal> values, int periods) {
        List<BigDecimal> all = new ArrayList<>(values);
        ArrayNode fitted = MAPPER.createArrayNode();
        BigDecimal absErr = BigDecimal.ZERO;
        BigDecimal sqErr = BigDecimal.ZERO;
        int n = 0;
        for (int i = 1; i < values.size(); i++) {
            BigDecimal fit = mean(values.subList(Math.max(0, i - WINDOW), i));
            fitted.add(fit);
            BigDecimal err = values.get(i).subtract(fit);
            absErr = absErr.add(err.abs());
            sqErr = sqErr.add(err.multiply(err));
            n++;
        }
        ArrayNode pred = MAPPER.createArrayNode();
        for (int i = 0; i < periods; i++) {
            BigDecimal next = mean(all.subList(Math.max(0, all.size() - WINDOW), all.size()));
            all.add(next);
            pred.add(next);
        }
        ObjectNode detail = MAPPER.createObjectNode();
        detail.put("ftargetfield", field);
        detail.put("falgorithm", "moving_average_" + WINDOW);
        ObjectNode eval = detail.putObject("fevaluation");
        if (n > 0) {
            eval.put("mae", absErr.divide(BigDecimal.valueOf(n), 6, RoundingMode.HALF_UP).stripTrailingZeros());
            eval.put("rmse", Math.sqrt(sqErr.doubleValue() / n));
        }
        detail.set("ffitevaluation", eval.deepCopy());
        detail.put("fvalidationlength", n);
        detail.set("ffitval", fitted);
        detail.set("fpred", pred);
        detail.set("factpred", pred.deepCopy());
        return detail;
    }

    private static BigDecimal mean(List<BigDecimal> values) {
        if (values.isEmpty()) {
            return BigDecimal.ZERO;
        }
        BigDecimal sum = values.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        return sum.divide(BigDecimal.valueOf(values.size()), 6, RoundingMode.HALF_UP).stripTrailingZeros();
    }

    private static List<String> nextTimes(List<String> times, String step, int periods) {
        List<String> next = new ArrayList<>();
        String last = times.isEmpty() ? null : times.get(times.size() - 1);
        boolean month = last != null && last.matches("\\d{4}-\\d{2}");
        LocalDate date = null;
        if (last != null && (month || last.matches("\\d{4}-\\d{2}-\\d{2}.*"))) {
            date = LocalDate.parse(month ? last + "-01" : last.substring(0, 10));
        }
        for (int i = 1; i <= periods; i++) {
            if (date == null) {
                next.add("+" + i);
                continue;
            }
            LocalDate d;
            switch (step.toUpperCase()) {
                case "D": d = date.plusDays(i); break;
                case "W": d = date.plusWeeks(i); break;
                case "Q": d = date.plusMonths(3L * i); break;
                case "Y": d = date.plusYears(i); break;
                default: d = date.plusMonths(i);
            }
            next.add(d.format(DateTimeFormatter.ofPattern(month ? "yyyy-MM" : "yyyy-MM-dd")));
        }
        return next;
    }
}
