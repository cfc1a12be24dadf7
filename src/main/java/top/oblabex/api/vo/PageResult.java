package top.oblabex.api.vo;

import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One page of items with the total count; pages are 1-based.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PageResult<T> {

    /** Items of this page */
    private List<T> items;

    /** Total number of items over all pages */
    private long total;

    /** Page number, from 1 */
    private int pageNo;

    /** Maximum number of items per page */
    private int pageSize;

    /**
     * An empty result: no items, total 0, page 1.
     */
    public static <T> PageResult<T> empty() {
        return new PageResult<>(Collections.emptyList(), 0, 1, 0);
    }
}
