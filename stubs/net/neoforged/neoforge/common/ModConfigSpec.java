// Stand-in for NeoForge's ModConfigSpec: out of range, a value keeps its default.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public final class ModConfigSpec {
    private final Map<List<String>, String> comments = new LinkedHashMap<>();
    private final List<IntValue> values = new ArrayList<>();

    public void load(final Path file) {
        try (CommentedFileConfig config = CommentedFileConfig.builder(file, TomlFormat.instance())
                .preserveInsertionOrder().sync().build()) {
            config.load();
            for (final IntValue value : this.values) {
                value.loaded = config.get(value.path) instanceof final Integer number
                        && number >= value.min && number <= value.max ? number : null;
                config.set(value.path, value.get());
            }
            this.comments.forEach(config::setComment);
            config.save();
        }
    }

    public static final class Builder {
        private final ModConfigSpec spec = new ModConfigSpec();
        private final List<String> path = new ArrayList<>();
        private String comment;

        /**
         * The comment stays set after push and defineInRange, so it is also attached to every
         * later path until replaced; NeoForge instead clears it after each use.
         */
        public Builder comment(final String... lines) {
            this.comment = String.join("\n", lines);
            return this;
        }

        public Builder push(final String name) {
            this.path.add(name);
            this.spec.comments.put(List.copyOf(this.path), this.comment);
            return this;
        }

        public Builder pop() {
            this.path.remove(this.path.size() - 1);
            return this;
        }

        public IntValue defineInRange(final String name, final int defaultValue, final int min, final int max) {
            final IntValue value = new IntValue();
            value.path = new ArrayList<>(this.path);
            value.path.add(name);
            value.defaultValue = defaultValue;
            value.min = min;
            value.max = max;
            this.spec.comments.put(value.path, this.comment);
            this.spec.values.add(value);
            return value;
        }

        public ModConfigSpec build() {
            return this.spec;
        }
    }

    public static final class IntValue implements Supplier<Integer> {
        private List<String> path;
        private int defaultValue;
        private int min;
        private int max;
        private Integer loaded;

        @Override
        public Integer get() {
            return this.loaded != null ? this.loaded : this.defaultValue;
        }
    }
}
