import java.io.IOException;

/** Resources of the game (to be written). */
final class UiResources {

    static void build() throws IOException {
    }
}
