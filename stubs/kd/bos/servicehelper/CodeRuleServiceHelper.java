/*
 * Stand-in for the business platform (kd.bos), which no registry serves: the code rules set up per
 * entity, and their numbers.
 */
package kd.bos.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private static final Map<String, CodeRuleInfo> RULES = new ConcurrentHashMap<String, CodeRuleInfo>();

    /** Sets the entity's code rule; null removes it. */
    public static void setCodeRule(String entityName, CodeRuleInfo rule) {
        if (rule == null) {
            RULES.remove(entityName);
        } else {
            RULES.put(entityName, rule);
        }
    }

    public static CodeRuleInfo getCodeRule(String entityName, DynamicObject dataObject, String orgId) {
        // The data object and orgId are ignored, so each entity has one rule.
        return RULES.get(entityName);
    }

    public static String getNumber(CodeRuleInfo codeRule, DynamicObject dataObject) {
        return codeRule.nextNumber();
    }
}
