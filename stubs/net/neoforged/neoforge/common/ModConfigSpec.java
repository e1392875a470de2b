/*
 * Stand-in for NeoForge's ModConfigSpec. The builder records each key under the current push path
 * with its default, bounds or element check and its comment; build() freezes that list. load() reads
 * the TOML file through night-config, puts the default in place of every missing or invalid value,
 * and writes the file back when anything changed. Until then get() throws IllegalStateException, as
 * the real spec does before the loader has read the file.
 */
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class ModConfigSpec {

    private final List<ConfigValue<?>> values;
    private CommentedFileConfig config;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
        for (ConfigValue<?> v : values) v.spec = this;
    }

    /** Reads the file (creating it when absent), repairs missing or invalid keys and saves if needed. */
    public synchronized void load(Path file) {
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
        } catch (Exception e) {
            throw new IllegalStateException("cannot create " + file.getParent(), e);
        }
        CommentedFileConfig cfg = CommentedFileConfig.builder(file, TomlFormat.instance())
                .sync().preserveInsertionOrder().build();
        cfg.load();
        boolean changed = !Files.exists(file);
        for (ConfigValue<?> v : values) {
            Object raw = cfg.get(v.path);
            if (raw == null || !v.valid.test(raw)) {
                cfg.set(v.path, v.defaultValue);
                changed = true;
            }
            if (v.comment != null) cfg.setComment(v.path, v.comment);
        }
        config = cfg;
        if (changed) cfg.save();
    }

    synchronized Object read(List<String> path) {
        if (config == null) throw new IllegalStateException("Cannot get config value before config is loaded.");
        return config.get(path);
    }

    synchronized void write(List<String> path, Object value) {
        if (config == null) throw new IllegalStateException("Cannot set config value before config is loaded.");
        config.set(path, value);
    }

    synchronized void saveFile() {
        if (config != null) config.save();
    }

    public static class Builder {
        private final Deque<String> current = new ArrayDeque<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String pendingComment;

        public Builder push(String name) { current.addLast(name); return this; }

        public Builder pop() { current.removeLast(); return this; }

        public Builder comment(String... lines) { pendingComment = String.join("\n", lines); return this; }

        private <V extends ConfigValue<?>> V add(V v) {
            v.comment = pendingComment;
            pendingComment = null;
            values.add(v);
            return v;
        }

        private List<String> path(String key) {
            List<String> p = new ArrayList<>(current);
            p.addAll(List.of(key.split("\\.")));
            return p;
        }

        public BooleanValue define(String key, boolean def) {
            return add(new BooleanValue(path(key), def));
        }

        public <T> ConfigValue<T> define(String key, T def) {
            Class<?> type = def.getClass();
            return add(new ConfigValue<T>(path(key), def, type::isInstance, o -> o));
        }

        public IntValue defineInRange(String key, int def, int min, int max) {
            // A number outside min to max is replaced by the default in this stub, where
            // NeoForge's range check clamps it to the nearer bound.
            return add(new IntValue(path(key), def, o -> o instanceof Number n
                    && n.longValue() >= min && n.longValue() <= max));
        }

        public DoubleValue defineInRange(String key, double def, double min, double max) {
            return add(new DoubleValue(path(key), def, o -> o instanceof Number n
                    && n.doubleValue() >= min && n.doubleValue() <= max));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String key, List<? extends T> def,
                                                                        Predicate<Object> elementValidator) {
            return add(new ConfigValue<List<? extends T>>(path(key), def,
                    o -> o instanceof List<?> l && l.stream().allMatch(elementValidator), o -> o));
        }

        public ModConfigSpec build() { return new ModConfigSpec(values); }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        final List<String> path;
        final T defaultValue;
        final Predicate<Object> valid;
        private final Function<Object, Object> convert;
        String comment;
        ModConfigSpec spec;

        ConfigValue(List<String> path, T defaultValue, Predicate<Object> valid, Function<Object, Object> convert) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.valid = valid;
            this.convert = convert;
        }

        @Override
        @SuppressWarnings("unchecked")
        public T get() {
            if (spec == null) throw new IllegalStateException("Cannot get config value before config is built.");
            Object raw = spec.read(path);
            return raw == null || !valid.test(raw) ? defaultValue : (T) convert.apply(raw);
        }

        public void set(T value) {
            if (spec == null) throw new IllegalStateException("Cannot set config value before config is built.");
            spec.write(path, value);
        }

        public void save() {
            if (spec != null) spec.saveFile();
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean def) { super(path, def, o -> o instanceof Boolean, o -> o); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int def, Predicate<Object> valid) {
            super(path, def, valid, o -> ((Number) o).intValue());
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double def, Predicate<Object> valid) {
            super(path, def, valid, o -> ((Number) o).doubleValue());
        }
    }
}
