// Stand-in for NeoForge's ModConfigSpec: a spec of commented values under sections, loaded from a TOML file
// with night-config; a missing file is written with the defaults and their comments, a value that fails its
// check falls back to the default, as NeoForge corrects it.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
    }

    /** Reads the file (writing the defaults first when it is missing) and sets every value from it. */
    public void load(Path file) {
        // NeoForge's ModConfigSpec has no such load method; there its config tracker opens the
        // file and hands the loaded config to the spec.
        boolean missing = !file.toFile().exists();
        try (CommentedFileConfig config = CommentedFileConfig.builder(file).sync().preserveInsertionOrder().build()) {
            if (!missing) config.load();
            for (ConfigValue<?> value : values) {
                Object read = config.get(value.path);
                if (read == null || !value.check.test(read)) {
                    config.set(value.path, value.defaultValue);
                    read = value.defaultValue;
                    missing = true;
                }
                config.setComment(value.path, value.comment);
                value.loaded = read;
            }
            if (missing) config.save();
        }
    }

    public static class ConfigValue<T> {
        private final List<String> path;
        private final T defaultValue;
        private final String comment;
        private final Predicate<Object> check;
        private Object loaded;

        ConfigValue(List<String> path, T defaultValue, String comment, Predicate<Object> check) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.check = check;
        }

        @SuppressWarnings("unchecked")
        public T get() {
            // Before load() this stub returns the default, whereas NeoForge's get() throws
            // IllegalStateException while the config is not loaded yet.
            return loaded != null ? (T) loaded : defaultValue;
        }

        public List<String> getPath() { return path; }
    }

    public static class Builder {
        private final List<String> section = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder push(String name) {
            section.add(name);
            return this;
        }

        public Builder pop() {
            section.remove(section.size() - 1);
            return this;
        }

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public <T> ConfigValue<List<? extends T>> defineList(String name, List<? extends T> defaultValue,
                                                             Predicate<Object> elementValidator) {
            List<String> path = new ArrayList<>(section);
            path.add(name);
            ConfigValue<List<? extends T>> value = new ConfigValue<>(path, defaultValue, comment,
                    o -> o instanceof List<?> list && list.stream().allMatch(elementValidator));
            comment = null;
            values.add(value);
            return value;
        }

        public ModConfigSpec build() {
            if (!section.isEmpty()) throw new IllegalStateException("Unbalanced push: " + section);
            return new ModConfigSpec(values);
        }
    }
}
