/*
 * Tests whether a string may belong to some set.
 */
package app.company.profiles;

public interface MembershipFilter {
    boolean contains(String s);
}
