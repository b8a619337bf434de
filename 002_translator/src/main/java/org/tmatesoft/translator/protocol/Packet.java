package org.tmatesoft.translator.protocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.tmatesoft.translator.process.CommandArgs;
import org.tmatesoft.translator.process.CommandLine;

/**
 * One unit of the daemon protocol: a type and a list of texts, seen as the nested list
 * [type, [text...]]. A command packet's texts are the command name and its arguments.
 */
public class Packet implements CommandArgs {

    private final PacketType type;
    private final List<String> items;

    public Packet(PacketType type, List<String> items) {
        this.type = type;
        this.items = Collections.unmodifiableList(new ArrayList<String>(items));
    }

    public static Packet of(CommandLine commandLine) {
        final List<String> items = new ArrayList<String>();
        for (Object token : commandLine.toTokenList()) {
            items.add(String.valueOf(token));
        }
        return new Packet(PacketType.COMMAND, items);
    }

    public static Packet create(PacketType type, String text) {
        return new Packet(type, Collections.singletonList(text == null ? "" : text));
    }

    public static Packet create(PacketType type, Throwable error) {
        final String message = error.getMessage();
        return create(type, message == null ? error.toString() : message);
    }

    public PacketType getType() {
        return type;
    }

    public List<String> getItems() {
        return items;
    }

    /**
     * The command name of a command packet.
     */
    public String getName() {
        return items.isEmpty() ? null : items.get(0);
    }

    public List getArguments() {
        return items.isEmpty() ? items : items.subList(1, items.size());
    }

    /**
     * {0} is the type's name and {1, i} the i-th text; null where the path leads nowhere.
     */
    public String getField(int[] path) {
        if (path.length == 1 && path[0] == 0) {
            return type.name();
        }
        if (path.length == 2 && path[0] == 1 && path[1] >= 0 && path[1] < items.size()) {
            return items.get(path[1]);
        }
        return null;
    }

    @Override
    public String toString() {
        return type + " " + items;
    }
}
