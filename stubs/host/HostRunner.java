// Stand-in for the host platform's start of a plug-in: loads a JSON data file into the in-memory
// store, runs one operation (validators + op services), scheduled task or controller/service call the
// way the platform would, prints what it did and dumps the entities named with --dump.
package host;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.KeyDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.POJONode;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cff.business.helper.CffParamConfigHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class HostRunner {

    static final String EXAMPLE_DATA = "stubs/host/example-data.json";
    private static final String SCAN_ROOT = "kd/tmc/cff/business";
    private static final ObjectMapper JSON = new ObjectMapper()
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .enable(DeserializationFeature.USE_LONG_FOR_INTS)
            .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .addMixIn(Object.class, NoBackReference.class)
            .registerModule(new SimpleModule() {
                @Override
                public void setupModule(SetupContext context) {
                    // A map key of a module bean type (e.g. DimensionInfoBean) is written as that bean's JSON text.
                    context.addKeyDeserializers((type, config, bean) -> type.isEnumType()
                            || !type.getRawClass().getName().startsWith("kd.") ? null : new KeyDeserializer() {
                        @Override
                        public Object deserializeKey(String key, com.fasterxml.jackson.databind.DeserializationContext ctxt)
                                throws java.io.IOException {
                            return JSON.readValue(key, type);
                        }
                    });
                }
            });

    // Beans are read and printed by their fields; tree nodes point back at their parent, so only children are followed.
    @JsonIgnoreProperties({"parent"})
    private abstract static class NoBackReference {
    }

    private static final String USAGE = "usage: HostRunner [--data <file>] [--dump <entity>[,<entity>...]] <command>\n"
            + "  op <entity> <ids|all> <operation> <Class>... [name=value ...]\n"
            + "  task <Class> [name=value ...]\n"
            + "  call <Class> <method> [args.json]";

    public static void main(String[] args) throws Exception {
        String dataFile = EXAMPLE_DATA;
        List<String> dump = new ArrayList<>();
        List<String> rest = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if ("--data".equals(args[i]) && i + 1 < args.length) {
                dataFile = args[++i];
            } else if ("--dump".equals(args[i]) && i + 1 < args.length) {
                dump.addAll(Arrays.asList(args[++i].split(",")));
            } else {
                rest.add(args[i]);
            }
        }
        if (rest.isEmpty() || !Arrays.asList("op", "task", "call").contains(rest.get(0))) {
            // --help and anything that is no command: the usage, before any data is loaded
            System.out.println(USAGE);
            return;
        }
        load(dataFile);
        PredictServer predictServer = startPredictServer();
        try {
            String command = rest.get(0);
            List<String> params = rest.subList(1, rest.size());
            switch (command) {
                case "op":
                    runOperation(params);
                    break;
                case "task":
                    runTask(params);
                    break;
                case "call":
                    runCall(params);
                    break;
            }
        } finally {
            if (predictServer != null) {
                predictServer.stop();
            }
            for (String entity : dump) {
                System.out.println("== " + entity);
                System.out.println(MemoryStore.dumpJson(entity.trim()));
            }
        }
    }

    // Fills the store from the data file; the first bos_user is the current user.
    static void load(String dataFile) throws IOException {
        MemoryStore.reset();
        MemoryStore.loadJson(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        System.out.println("loaded " + dataFile);
        List<DynamicObject> users = MemoryStore.list("bos_user");
        if (!users.isEmpty()) {
            DynamicObject user = users.get(0);
            // The current user is whichever bos_user record comes first in the data file, not a
            // user who signed in as on the platform.
            RequestContext.get().setCurrUserId((Long) user.getPkValue());
            System.out.println("current user " + user.getString("name") + " (" + user.getPkValue() + ")");
        }
    }

    // Starts the prediction service stand-in when the module's system parameter points at this machine.
    private static PredictServer startPredictServer() {
        String url = CffParamConfigHelper.getStringConfigByKey("predicturl");
        if (!url.matches("(localhost|127\\.0\\.0\\.1):\\d+")) {
            return null;
        }
        int port = Integer.parseInt(url.substring(url.indexOf(':') + 1));
        System.out.println("prediction service stand-in on " + url);
        try {
            return new PredictServer().start(port);
        } catch (IOException e) {
            System.out.println("port " + port + " already serves, using that one: " + e.getMessage());
            return null;
        }
    }

    private static void runOperation(List<String> params) throws Exception {
        String entity = params.get(0);
        String idArg = params.get(1);
        String opKey = params.get(2);
        Map<String, String> variables = new LinkedHashMap<>();
        List<Class<?>> classes = new ArrayList<>();
        for (String p : params.subList(3, params.size())) {
            String[] nameValue = p.split("=", 2);
            if (nameValue.length == 2) {
                variables.put(nameValue[0], nameValue[1]);
            } else {
                classes.add(resolveClass(p));
            }
        }
        Object[] ids = "all".equals(idArg)
                ? MemoryStore.list(entity).stream().map(DynamicObject::getPkValue).toArray()
                : Arrays.stream(idArg.split(",")).map(Long::valueOf).toArray();
        DynamicObject[] objs = BusinessDataServiceHelper.loadFromCache(ids, entity).values().toArray(new DynamicObject[0]);
        System.out.println("op " + opKey + " on " + entity + ": " + objs.length + " object(s) "
                + Arrays.stream(objs).map(o -> String.valueOf(o.getPkValue())).collect(Collectors.joining(",")));

        OperateOption option = OperateOption.create();
        variables.forEach(option::setVariableValue);
        ExtendedDataEntity[] entities = IntStream.range(0, objs.length)
                .mapToObj(i -> new ExtendedDataEntity(objs[i], i)).toArray(ExtendedDataEntity[]::new);
        boolean hasErrors = false;
        for (Class<?> cls : classes) {
            if (!AbstractTmcBizOppValidator.class.isAssignableFrom(cls)) {
                continue;
            }
            AbstractTmcBizOppValidator validator = (AbstractTmcBizOppValidator) cls.getDeclaredConstructor().newInstance();
            validator.setOperateKey(opKey);
            validator.setOption(option);
            System.out.println("validator " + cls.getSimpleName() + " selector " + validator.getSelector());
            validator.validate(entities);
            for (AbstractTmcBizOppValidator.Message m : validator.getMessages()) {
                System.out.println("  " + m.level + " [" + m.entity.getDataEntity().getPkValue() + "] " + m.text);
            }
            hasErrors |= validator.hasErrors();
        }
        if (hasErrors) {
            System.out.println("validation failed: operation not executed");
            return;
        }
        boolean failed = false;
        for (Class<?> cls : classes) {
            if (!AbstractTmcBizOppService.class.isAssignableFrom(cls)) {
                continue;
            }
            AbstractTmcBizOppService service = (AbstractTmcBizOppService) cls.getDeclaredConstructor().newInstance();
            service.setOperationVariable(new HashMap<>(variables));
            System.out.println("service " + cls.getSimpleName() + " selector " + service.getSelector());
            service.process(objs);
            service.afterProcess(objs);
            OperationResult result = service.getOperationResult();
            System.out.println("  result success=" + result.isSuccess() + " message=" + result.getMessage()
                    + " customData=" + result.getCustomData());
            failed |= !result.isSuccess();
        }
        // What the platform's own operation does after the services: a save operation saves its data entities, a delete
        // deletes them; for any other operation the services save what they change themselves, so the host writes nothing
        // (the selection would be stale over their saves).
        if (failed) {
            System.out.println("operation failed: objects not saved");
        } else if ("delete".equals(opKey)) {
            DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType(entity),
                    Arrays.stream(objs).map(DynamicObject::getPkValue).toArray());
            System.out.println("deleted " + objs.length + " object(s) of " + entity);
        } else if ("save".equals(opKey)) {
            SaveServiceHelper.save(objs);
            System.out.println("saved " + objs.length + " object(s) of " + entity);
        } else {
            System.out.println("operation " + opKey + ": the host saves nothing (the services save what they change)");
        }
    }

    private static void runTask(List<String> params) throws Exception {
        Class<?> cls = resolveClass(params.get(0));
        Map<String, Object> map = new HashMap<>();
        for (String p : params.subList(1, params.size())) {
            String[] nameValue = p.split("=", 2);
            map.put(nameValue[0], nameValue[1]);
        }
        AbstractTask task = (AbstractTask) cls.getDeclaredConstructor().newInstance();
        System.out.println("task " + cls.getSimpleName() + " " + map);
        // The task runs at once on this thread with the current RequestContext and string
        // parameters from the command line, whereas the platform starts it as a scheduled job.
        task.execute(RequestContext.get(), map);
        System.out.println("task finished");
    }

    private static void runCall(List<String> params) throws Exception {
        Class<?> cls = resolveClass(params.get(0));
        if (cls.isInterface()) {
            cls = resolveImpl(cls);
        }
        String methodName = params.get(1);
        JsonNode argsFile = params.size() > 2 ? JSON.readTree(new File(params.get(2))) : JSON.createObjectNode();
        JsonNode argList = argsFile.path("args");
        int argCount = argList.isArray() ? argList.size() : 0;
        Method method = null;
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == argCount) {
                method = m;
                break;
            }
        }
        if (method == null) {
            throw new IllegalArgumentException("no public method " + methodName + " with " + argCount + " argument(s) in " + cls.getName());
        }
        Object target = Modifier.isStatic(method.getModifiers()) ? null : newInstance(cls, argsFile);
        Type[] types = method.getGenericParameterTypes();
        Object[] values = new Object[argCount];
        Class<?>[] classes = method.getParameterTypes();
        for (int i = 0; i < argCount; i++) {
            values[i] = classes[i].isInterface() && argList.get(i).isNull() && !classes[i].getName().startsWith("java.")
                    ? viewProxy(classes[i], classes[i].getSimpleName(), argsFile)
                    : JSON.readerFor(JSON.getTypeFactory().constructType(types[i])).readValue(resolveCalls(argList.get(i)));
        }
        System.out.println("call " + cls.getSimpleName() + "." + methodName);
        Object result;
        try {
            result = method.invoke(target, values);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
        if (method.getReturnType() != void.class) {
            System.out.println("result: " + toJson(result));
        } else {
            // A void method works on its arguments in place, so those are printed instead.
            for (int i = 0; i < argCount; i++) {
                if (values[i] != null && !Proxy.isProxyClass(values[i].getClass())) {
                    System.out.println("argument " + i + " after the call: " + toJson(values[i]));
                }
            }
        }
    }

    // {"$call": "Class.method", "args": [...]} anywhere in an argument stands for what that static method of the
    // module returns, for objects the module builds itself (e.g. {"$call": "BodySystemRepository.loadSystem", "args": [311]}).
    private static JsonNode resolveCalls(JsonNode node) throws Exception {
        if (node.isObject() && node.has("$call")) {
            String spec = node.get("$call").asText();
            JsonNode args = node.path("args");
            for (Method m : resolveClass(spec.substring(0, spec.lastIndexOf('.'))).getMethods()) {
                if (m.getName().equals(spec.substring(spec.lastIndexOf('.') + 1)) && Modifier.isStatic(m.getModifiers())
                        && m.getParameterCount() == args.size() && IntStream.range(0, args.size())
                        .allMatch(i -> args.get(i).isTextual() == (m.getParameterTypes()[i] == String.class))) {
                    Object[] values = new Object[args.size()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = JSON.readerFor(JSON.getTypeFactory().constructType(m.getGenericParameterTypes()[i]))
                                .readValue(resolveCalls(args.get(i)));
                    }
                    return new POJONode(m.invoke(null, values));
                }
            }
            throw new IllegalArgumentException("no static method " + spec + " for arguments " + args);
        }
        if (node.isObject()) {
            ObjectNode copy = JSON.createObjectNode();
            for (Map.Entry<String, JsonNode> field : (Iterable<Map.Entry<String, JsonNode>>) node::fields) {
                copy.set(field.getKey(), resolveCalls(field.getValue()));
            }
            return copy;
        }
        if (node.isArray()) {
            ArrayNode copy = JSON.createArrayNode();
            for (JsonNode item : node) {
                copy.add(resolveCalls(item));
            }
            return copy;
        }
        return node;
    }

    // A controller whose constructor takes a view interface gets a printing proxy; anything else a no-arg instance.
    private static Object newInstance(Class<?> cls, JsonNode answers) throws Exception {
        for (Constructor<?> c : cls.getConstructors()) {
            if (c.getParameterCount() == 1 && c.getParameterTypes()[0].isInterface()) {
                return c.newInstance(viewProxy(c.getParameterTypes()[0], "view", answers));
            }
        }
        Constructor<?> c = cls.getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    private static Object viewProxy(Class<?> type, String name, JsonNode answers) {
        Map<Object, Object> puts = new HashMap<>();
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, m, a) -> {
            String call = m.getName();
            if (m.getDeclaringClass() == Object.class) {
                return "toString".equals(call) ? name : "hashCode".equals(call) ? System.identityHashCode(proxy) : proxy == a[0];
            }
            Object[] args = a == null ? new Object[0] : a;
            System.out.println(name + "." + call + "(" + Arrays.stream(args).map(HostRunner::toJson)
                    .collect(Collectors.joining(", ")) + ")");
            if ("put".equals(call) && args.length == 2) {
                puts.put(args[0], args[1]);
                return null;
            }
            if ("get".equals(call) && args.length == 1 && puts.containsKey(args[0])) {
                return puts.get(args[0]);
            }
            Class<?> ret = m.getReturnType();
            if (ret == void.class) {
                return null;
            }
            String prop = call.replaceFirst("^(get|is)", "");
            prop = prop.isEmpty() ? call : Character.toLowerCase(prop.charAt(0)) + prop.substring(1);
            JsonNode answer = answers.has(call) ? answers.get(call) : answers.has(prop) ? answers.get(prop) : null;
            if (answer != null) {
                return JSON.convertValue(answer, JSON.getTypeFactory().constructType(m.getGenericReturnType()));
            }
            if (ret.isInterface() && !ret.getName().startsWith("java.")) {
                return viewProxy(ret, name + "." + prop, NullNode.getInstance());
            }
            return ret.isPrimitive() ? JSON.convertValue(ret == boolean.class ? false : 0, ret) : null;
        });
    }

    private static String toJson(Object value) {
        try {
            return JSON.writeValueAsString(value);
        } catch (Exception | StackOverflowError e) {
            return value instanceof Object[] ? Arrays.toString((Object[]) value) : String.valueOf(value);
        }
    }

    private static Class<?> resolveImpl(Class<?> iface) throws Exception {
        String name = iface.getSimpleName();
        List<String> candidates = new ArrayList<>(Collections.singletonList(name + "Impl"));
        if (name.matches("I[A-Z].*")) {
            candidates.add(name.substring(1) + "Impl");
            candidates.add(name.substring(1));
        }
        List<String> classNames = scanClasses();
        for (String candidate : candidates) {
            for (String fqn : classNames) {
                if (fqn.endsWith("." + candidate)) {
                    Class<?> cls = Class.forName(fqn);
                    if (iface.isAssignableFrom(cls) && !cls.isInterface()) {
                        return cls;
                    }
                }
            }
        }
        throw new IllegalArgumentException("no implementation of " + iface.getName());
    }

    private static Class<?> resolveClass(String name) throws Exception {
        if (name.contains(".")) {
            return Class.forName(name);
        }
        List<String> found = scanClasses().stream().filter(fqn -> fqn.endsWith("." + name)).collect(Collectors.toList());
        if (found.size() != 1) {
            throw new IllegalArgumentException((found.isEmpty() ? "no class " : "ambiguous class ") + name + " " + found);
        }
        return Class.forName(found.get(0));
    }

    // The module's top-level classes, from the class directories on the class path.
    private static List<String> scanClasses() throws Exception {
        List<String> names = new ArrayList<>();
        Enumeration<URL> roots = HostRunner.class.getClassLoader().getResources(SCAN_ROOT);
        while (roots.hasMoreElements()) {
            Path root = Paths.get(roots.nextElement().toURI());
            try (Stream<Path> files = Files.walk(root)) {
                files.map(f -> SCAN_ROOT + "/" + root.relativize(f).toString().replace(File.separatorChar, '/'))
                        .filter(f -> f.endsWith(".class") && !f.contains("$"))
                        .forEach(f -> names.add(f.substring(0, f.length() - 6).replace('/', '.')));
            }
        }
        return names;
    }
}
