/*
 * Each method maps a typed extension to one row of the extensions table and back through JSON, and
 * every write goes through create or update. Update bumps the stored version and checks the old
 * one in its WHERE clause, so a caller must fetch, change and then update; a stale copy fails with
 * an optimistic locking error. Successful writes call every registered watcher inside the write's
 * Mono, which is how controllers learn of changes. Listing reads every row of the type, then
 * filters and sorts in memory.
 */
package run.halo.app.extension;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Clock;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.data.domain.Sort;
import org.springframework.r2dbc.core.DatabaseClient;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.infra.exception.NotFoundException;
import run.halo.app.infra.utils.JsonUtils;

/**
 * The resource store: every extension is kept as JSON in one table, keyed
 * {@code /registry/{group}/{plural}/{name}}, with a version for optimistic locking.
 */
@Component
public class ReactiveExtensionClient {

    private final DatabaseClient databaseClient;

    /**
     * Copy-on-write, so a watcher can be added or removed while another thread is notifying the
     * list without a ConcurrentModificationException.
     */
    private final List<BiConsumer<Class<?>, String>> watchers = new CopyOnWriteArrayList<>();

    /**
     * UTC clock for the creation and deletion timestamps set by this class.
     */
    private final Clock clock = Clock.systemUTC();

    public ReactiveExtensionClient(DatabaseClient databaseClient) {
        this.databaseClient = databaseClient;
    }

    /**
     * Calls the watcher with the type and name of each extension created or updated.
     */
    public void watch(BiConsumer<Class<?>, String> watcher) {
        watchers.add(watcher);
    }

    /**
     * Stops calling the watcher.
     */
    public void unwatch(BiConsumer<Class<?>, String> watcher) {
        watchers.remove(watcher);
    }

    /**
     * Gives an empty Mono, not an error, when no row has the key. The type chosen by the caller
     * decides both the key prefix and the class the JSON is read into.
     */
    public <E extends AbstractExtension> Mono<E> fetch(Class<E> type, String name) {
        return databaseClient.sql("SELECT data FROM extensions WHERE name = :name")
            .bind("name", key(type, name))
            .map(row -> row.get("data", String.class))
            .one()
            .map(data -> JsonUtils.jsonToObject(data, type));
    }

    /**
     * Turns an empty fetch into NotFoundException, which WebFlux answers with 404.
     */
    public <E extends AbstractExtension> Mono<E> get(Class<E> type, String name) {
        return fetch(type, name).switchIfEmpty(Mono.error(() -> new NotFoundException(
            "Extension " + type.getSimpleName() + " with name " + name + " was not found.")));
    }

    /**
     * A null predicate keeps every item and a null comparator keeps database order. Sorting
     * gathers the whole Flux before it emits anything.
     */
    public <E extends AbstractExtension> Flux<E> list(Class<E> type, Predicate<E> predicate,
        Comparator<E> comparator) {
        var items = listNodes(type)
            .map(node -> JsonUtils.DEFAULT_JSON_MAPPER.convertValue(node, type))
            .filter(predicate == null ? item -> true : predicate);
        return comparator == null ? items : items.sort(comparator);
    }

    public <E extends AbstractExtension> Flux<E> listAll(Class<E> type, ListOptions options,
        Sort sort) {
        // Starts as all-equal, so an empty Sort leaves the rows in the order the database gave
        // them.
        Comparator<JsonNode> comparator = (left, right) -> 0;
        for (var order : sort) {
            // Turns a dotted property into a JSON pointer; for example, metadata.name becomes
            // /metadata/name.
            var path = "/" + order.getProperty().replace('.', '/');
            // Compares the text form of the field. A missing field reads as an empty string and so
            // comes first in ascending order, and numbers compare as text, so "10" sorts before
            // "9".
            Comparator<JsonNode> byField = Comparator.comparing(node -> node.at(path).asText());
            comparator = comparator.thenComparing(
                order.isAscending() ? byField : byField.reversed());
        }
        return listNodes(type)
            .filter(options::matches)
            .sort(comparator)
            .map(node -> JsonUtils.DEFAULT_JSON_MAPPER.convertValue(node, type));
    }

    /**
     * Stores a new extension, naming it from its generateName when it has no name.
     */
    @SuppressWarnings("unchecked")
    public <E extends AbstractExtension> Mono<E> create(E extension) {
        var metadata = extension.getMetadata();
        // A blank name is built from the generateName plus five random lowercase letters or
        // digits; for example, "post-" becomes something like "post-a1b2c".
        if (StringUtils.isBlank(metadata.getName())) {
            metadata.setName(metadata.getGenerateName()
                + RandomStringUtils.secure().nextAlphanumeric(5).toLowerCase());
        }
        metadata.setCreationTimestamp(clock.instant());
        // Version starts at 0 to match the version column inserted below, whatever the caller had
        // set.
        metadata.setVersion(0L);
        var type = (Class<E>) extension.getClass();
        // Watchers are told only after the insert completes, and the value returned is read back
        // from the store, not the argument.
        return databaseClient.sql(
                "INSERT INTO extensions (name, data, version) VALUES (:name, :data, 0)")
            .bind("name", key(type, metadata.getName()))
            .bind("data", JsonUtils.objectToJson(extension))
            .then()
            .then(Mono.fromRunnable(() -> notifyWatchers(type, metadata.getName())))
            .then(fetch(type, metadata.getName()));
    }

    /**
     * Stores the extension if it still has the stored version; an extension being deleted
     * that has no finalizers left is removed from the store.
     */
    @SuppressWarnings("unchecked")
    public <E extends AbstractExtension> Mono<E> update(E extension) {
        var metadata = extension.getMetadata();
        var type = (Class<E>) extension.getClass();
        var key = key(type, metadata.getName());
        // A missing version becomes -1, which no row written by this class has, since rows start
        // at 0. Such an update always fails with a locking error.
        var version = metadata.getVersion() == null ? -1L : metadata.getVersion();
        Mono<Long> written;
        // An extension marked for deletion with no finalizers left is removed, still checked
        // against its version. If finalizers remain, it is saved with its deletion timestamp
        // through the branch below and stays until an update clears them.
        if (metadata.getDeletionTimestamp() != null
            && CollectionUtils.isEmpty(metadata.getFinalizers())) {
            written = databaseClient.sql(
                    "DELETE FROM extensions WHERE name = :name AND version = :version")
                .bind("name", key)
                .bind("version", version)
                .fetch().rowsUpdated();
        } else {
            // The version is bumped on the argument itself before it is serialised, so the stored
            // JSON carries the new version. For example, a copy at version 3 is written as 4, but
            // only where the row still holds 3.
            metadata.setVersion(version + 1);
            written = databaseClient.sql("UPDATE extensions SET data = :data, version = :next"
                    + " WHERE name = :name AND version = :version")
                .bind("data", JsonUtils.objectToJson(extension))
                .bind("next", version + 1)
                .bind("name", key)
                .bind("version", version)
                .fetch().rowsUpdated();
        }
        return written.flatMap(count -> {
            if (count == 0) {
                // Puts back the old version, so the caller's object does not claim a version that
                // was never stored.
                metadata.setVersion(version);
                return Mono.error(new OptimisticLockingFailureException(
                    "Extension " + key + " was changed or removed since version " + version));
            }
            // Also runs after a removal, with a name that fetch will no longer find.
            notifyWatchers(type, metadata.getName());
            return Mono.just(extension);
        });
    }

    /**
     * Marks the extension as being deleted; it is removed once it has no finalizers.
     */
    public <E extends AbstractExtension> Mono<E> delete(E extension) {
        // Keeps an earlier deletion timestamp, so calling delete again does not move it.
        if (extension.getMetadata().getDeletionTimestamp() == null) {
            extension.getMetadata().setDeletionTimestamp(clock.instant());
        }
        return update(extension);
    }

    private Flux<JsonNode> listNodes(Class<?> type) {
        // The key with % as its name, such as /registry/app.halo.run/mobileapps/%, matches every
        // row of that group and plural.
        return databaseClient.sql("SELECT data FROM extensions WHERE name LIKE :prefix")
            .bind("prefix", key(type, "%"))
            .map(row -> row.get("data", String.class))
            .all()
            .map(data -> JsonUtils.jsonToObject(data, JsonNode.class));
    }

    private void notifyWatchers(Class<?> type, String name) {
        watchers.forEach(watcher -> watcher.accept(type, name));
    }

    private static String key(Class<?> type, String name) {
        var gvk = type.getAnnotation(GVK.class);
        var group = gvk.group().isEmpty() ? "" : "/" + gvk.group();
        return "/registry" + group + "/" + gvk.plural() + "/" + name;
    }
}
