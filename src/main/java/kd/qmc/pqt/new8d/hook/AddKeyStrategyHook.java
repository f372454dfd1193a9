/*
 * Collects names paired with KeyStrategy values through a Builder and reports them from
 * getKeyStrategys, under the hook name "AddKeyStrategyHook". The hook keeps the Builder's own map,
 * so strategies added to that Builder after build() also show up in hooks it has already built.
 */
package kd.qmc.pqt.new8d.hook;

import java.util.HashMap;
import java.util.Map;

import kd.ai.nova.graph.KeyStrategy;
import kd.ai.nova.graph.agent.hook.AgentHook;

/**
 * 自定义Hook：向OverAllState添加自定义KeyStrategy
 */
public class AddKeyStrategyHook extends AgentHook {

    private final Map<String, KeyStrategy> keyStrategies;

    private AddKeyStrategyHook(Builder builder) {
        this.keyStrategies = builder.keyStrategies;
    }

    @Override
    public String getName() {
        return "AddKeyStrategyHook";
    }

    @Override
    public Map<String, KeyStrategy> getKeyStrategys() {
        return keyStrategies;
    }

    public static class Builder {
        private final Map<String, KeyStrategy> keyStrategies = new HashMap<>();

        public Builder addKeyStrategy(String key, KeyStrategy strategy) {
            // A repeated key replaces the earlier strategy, because HashMap.put keeps only the
            // last value.
            keyStrategies.put(key, strategy);
            return this;
        }

        public AddKeyStrategyHook build() {
            return new AddKeyStrategyHook(this);
        }
    }

    public static Builder builder() {
        return new Builder();
    }
}
