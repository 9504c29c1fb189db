/*
 * Wraps a Guava Bloom filter as a MembershipFilter, where a true result can be a false positive.
 */
package app.company.profiles;

import com.google.common.hash.BloomFilter;

public class LegacyBloomFilterSet implements MembershipFilter {
    public BloomFilter<String> filter;

    public LegacyBloomFilterSet(final BloomFilter<String> filter) {
        this.filter = filter;
    }


    @Override
    public boolean contains(String s) {
        // false-negatives are not possible
        return filter.mightContain(s);
    }
}
