/* Stand-in for Minecraft's pack repository: the selected pack ids, set by the client host. */
package net.minecraft.server.packs.repository;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PackRepository {
    private final List<String> selected = new CopyOnWriteArrayList<>();

    public Collection<String> getSelectedIds() { return List.copyOf(selected); }

    public void setSelected(Collection<String> ids) {
        selected.clear();
        selected.addAll(ids);
    }
}
