package bdp.ingest.extra.core.grok;

import io.krakens.grok.api.GrokCompiler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Compiles grok patterns, the default ones plus the extra definitions added, and matches text against all of them.
 */
public class Grok {
    /**
     * Replaced by clear(), which drops the definitions registered so far along with it.
     */
    private GrokCompiler compiler;
    private final List<io.krakens.grok.api.Grok> patterns = new ArrayList<>();

    public Grok() {
        clear();
    }

    /** Forgets the compiled patterns and the extra definitions. */
    public void clear() {
        compiler = GrokCompiler.newInstance();
        compiler.registerDefaultPatterns();
        patterns.clear();
    }

    /**
     * Register a definition before compiling any pattern that refers to it.
     */
    public void addDefinition(String name, String pattern) {
        compiler.register(name, pattern);
    }

    public void compilePattern(String pattern, boolean namedOnly) {
        patterns.add(compiler.compile(pattern, namedOnly));
    }

    public void compileQuickPattern(String patternName, String fieldName, boolean namedOnly) {
        // e.g. ("IP", "ip") compiles "%{IP:ip}".
        compilePattern("%{" + patternName + ":" + fieldName + "}", namedOnly);
    }

    /** The captures of every compiled pattern that matches the text, the earlier pattern winning on a clash. */
    public Map<String, Object> match(String text) {
        Map<String, Object> captures = new LinkedHashMap<>();
        for (io.krakens.grok.api.Grok pattern : patterns) {
            pattern.match(text).capture().forEach((name, value) -> {
                // Null captures are skipped so a later pattern can still supply that name;
                // putIfAbsent keeps the first non-null value.
                if (value != null) {
                    captures.putIfAbsent(name, value);
                }
            });
        }
        return captures;
    }
}
