/*
 * Stand-in for the business platform (kd.bos), which no registry serves: a code rule, a prefix
 * followed by a running number.
 */
package kd.bos.coderule.api;

public class CodeRuleInfo {
    private final String prefix;
    private long last;

    public CodeRuleInfo(String prefix) {
        this.prefix = prefix;
    }

    /** The prefix and the rule's next number. */
    public synchronized String nextNumber() {
        return prefix + (++last);
    }
}
