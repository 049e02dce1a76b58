/*
 * Shared checks on extensions: a set deletion timestamp marks one as deleted, as both isDeleted
 * and the notDeleting query test.
 */
package run.halo.app.extension;

import org.springframework.data.domain.Sort;

import run.halo.app.extension.index.query.Query;
import run.halo.app.extension.index.query.QueryFactory;

public enum ExtensionUtil {
    ;

    public static boolean isDeleted(AbstractExtension extension) {
        return extension.getMetadata() != null
            && extension.getMetadata().getDeletionTimestamp() != null;
    }

    public static Query notDeleting() {
        // A missing field counts as null, so extensions without the field match.
        return QueryFactory.isNull("metadata.deletionTimestamp");
    }

    /**
     * Newest first, then by name.
     */
    public static Sort defaultSort() {
        return Sort.by(Sort.Order.desc("metadata.creationTimestamp"),
            Sort.Order.asc("metadata.name"));
    }
}
