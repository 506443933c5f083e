import java.io.IOException;

/** Resources of the game (to be written). */
final class ActorResources {

    static void build() throws IOException {
    }
}
