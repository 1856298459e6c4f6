// Stands in for Luban's filter (top.zibin.luban, not served by Maven Central).
package top.zibin.luban;

public interface CompressionPredicate {

    /** False leaves the file uncompressed. */
    boolean apply(String path);
}
