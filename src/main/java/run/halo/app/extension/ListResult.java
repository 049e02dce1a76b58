/*
 * Holds the items a list call returns as a list of T.
 */
package run.halo.app.extension;

import java.util.List;

import lombok.Data;

@Data
public class ListResult<T> {

    private List<T> items;
}
