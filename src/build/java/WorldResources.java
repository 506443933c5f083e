import java.io.IOException;

/** Resources of the game (to be written). */
final class WorldResources {

    static void build() throws IOException {
    }
}
