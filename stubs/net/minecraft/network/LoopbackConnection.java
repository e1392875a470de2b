/*
 * Stand-in for the game's network connection, shared by the server and client host programs (a
 * host class, not one of the game's). Each frame on the loopback socket is a four-byte
 * length followed by that many bytes: a var-int kind, then the kind's body written with a
 * RegistryFriendlyByteBuf. Login, command and disconnect carry one string; a payload carries its
 * type id and the bytes its registered STREAM_CODEC wrote; a chat line carries the component tree
 * (text, click event, appended parts), so the receiver can print each click's command beside it.
 */
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class LoopbackConnection {
    public static final int LOGIN = 0, PAYLOAD = 1, CHAT = 2, COMMAND = 3, DISCONNECT = 4;

    /** A bad length prefix must not make the reader allocate without limit; a full report fits. */
    private static final int MAX_FRAME = 32 << 20;
    /** Disconnect screens and chat parts can be long; readUtf allows three bytes per character. */
    private static final int MAX_TEXT = 1 << 20;

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;

    public LoopbackConnection(Socket socket) throws IOException {
        this.socket = socket;
        this.in = new DataInputStream(socket.getInputStream());
        this.out = new DataOutputStream(socket.getOutputStream());
    }

    public SocketAddress remoteAddress() { return socket.getRemoteSocketAddress(); }

    public boolean isOpen() { return !socket.isClosed(); }

    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /** Writes one frame; a write to a closed socket closes this side too and is otherwise dropped. */
    public synchronized void send(int kind, Consumer<RegistryFriendlyByteBuf> body) {
        ByteBuf raw = Unpooled.buffer();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(raw);
        buf.writeVarInt(kind);
        body.accept(buf);
        byte[] bytes = new byte[raw.readableBytes()];
        raw.readBytes(bytes);
        try {
            out.writeInt(bytes.length);
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            close();
        }
    }

    public void sendText(int kind, String text) { send(kind, b -> b.writeUtf(text, MAX_TEXT)); }

    public void sendChat(Component message) { send(CHAT, b -> writeComponent(b, message)); }

    /** Encodes the payload with the codec registered for its type id. */
    public void sendPayload(CustomPacketPayload payload) {
        String id = payload.type().id().toString();
        PayloadRegistrar.Registration<?> reg = PayloadRegistrar.REGISTERED.get(id);
        if (reg == null) throw new IllegalStateException("payload " + id + " was never registered");
        send(PAYLOAD, b -> {
            b.writeUtf(id);
            encode(reg, b, payload);
        });
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void encode(PayloadRegistrar.Registration<T> reg,
                                                               RegistryFriendlyByteBuf buf, CustomPacketPayload p) {
        reg.codec().encode(buf, (T) p);
    }

    /**
     * Reads frames and hands each (kind, body) to the handler until the socket closes. A frame that
     * fails to decode ends the connection, as a decoder error does in the game.
     */
    public void readLoop(BiConsumer<Integer, RegistryFriendlyByteBuf> handler) {
        try {
            while (true) {
                int length = in.readInt();
                if (length < 0 || length > MAX_FRAME) throw new DecoderException("bad frame length " + length);
                byte[] bytes = in.readNBytes(length);
                if (bytes.length < length) throw new EOFException();
                RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
                handler.accept(buf.readVarInt(), buf);
            }
        } catch (IOException e) {
            // closed by either side
        } catch (RuntimeException e) {
            System.err.println("Connection closed after a frame failed: " + e);
        } finally {
            close();
        }
    }

    public static String readText(RegistryFriendlyByteBuf buf) { return buf.readUtf(MAX_TEXT); }

    /**
     * Decodes a payload frame with the registered codec and calls the registered handler on the
     * reading thread, as the game does; enqueueWork hands work to this side's main thread. A type
     * registered for the other direction is refused.
     */
    public static void receivePayload(RegistryFriendlyByteBuf buf, boolean toServer, Player player,
                                      Consumer<Runnable> mainThread) {
        String id = buf.readUtf();
        PayloadRegistrar.Registration<?> reg = PayloadRegistrar.REGISTERED.get(id);
        if (reg == null || reg.toServer() != toServer) throw new DecoderException("unknown payload " + id);
        dispatch(reg, buf, new IPayloadContext() {
            @Override
            public Player player() { return player; }

            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                CompletableFuture<Void> done = new CompletableFuture<>();
                mainThread.accept(() -> {
                    try {
                        task.run();
                        done.complete(null);
                    } catch (RuntimeException | Error e) {
                        done.completeExceptionally(e);
                        throw e;
                    }
                });
                return done;
            }
        });
    }

    private static <T extends CustomPacketPayload> void dispatch(PayloadRegistrar.Registration<T> reg,
                                                                 RegistryFriendlyByteBuf buf, IPayloadContext ctx) {
        T payload = reg.codec().decode(buf);
        reg.handler().handle(payload, ctx);
    }

    private static void writeComponent(RegistryFriendlyByteBuf buf, Component c) {
        buf.writeUtf(c.getContents(), MAX_TEXT);
        ClickEvent click = c.getStyle() == null ? null : c.getStyle().getClickEvent();
        buf.writeVarInt(click == null ? 0 : click.getAction().ordinal() + 1);
        if (click != null) buf.writeUtf(click.getValue(), MAX_TEXT);
        buf.writeVarInt(c.getSiblings().size());
        for (Component part : c.getSiblings()) writeComponent(buf, part);
    }

    public static Component readComponent(RegistryFriendlyByteBuf buf) {
        MutableComponent c = Component.literal(buf.readUtf(MAX_TEXT));
        int action = buf.readVarInt();
        if (action > 0) {
            ClickEvent click = new ClickEvent(ClickEvent.Action.values()[action - 1], buf.readUtf(MAX_TEXT));
            c.withStyle(s -> s.withClickEvent(click));
        }
        int parts = buf.readVarInt();
        for (int i = 0; i < parts; i++) c.append(readComponent(buf));
        return c;
    }

    /**
     * Plain text of a chat line; a part with a click event is followed by its command in
     * parentheses, e.g. "[Whitelist](/clientaudit modwhitelist add foo)", so that it can be typed.
     */
    public static String render(Component c) {
        StringBuilder sb = new StringBuilder();
        render(c, sb);
        return sb.toString();
    }

    private static void render(Component c, StringBuilder sb) {
        sb.append(c.getContents());
        ClickEvent click = c.getStyle() == null ? null : c.getStyle().getClickEvent();
        if (click != null) sb.append('(').append(click.getValue()).append(')');
        for (Component part : c.getSiblings()) render(part, sb);
    }
}
