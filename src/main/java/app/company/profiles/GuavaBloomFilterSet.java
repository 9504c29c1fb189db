/*
 * Adapts a Guava Bloom filter to MembershipFilter, so contains may return true for strings never
 * added.
 */
package app.company.profiles;

import com.google.common.hash.BloomFilter;

public class GuavaBloomFilterSet implements MembershipFilter {
    public BloomFilter<String> filter;

    public GuavaBloomFilterSet(final BloomFilter<String> filter) {
        this.filter = filter;
    }

    @Override
    public boolean contains(final String s) {
        // false-negatives are not possible
        return filter.mightContain(s);
    }
}
