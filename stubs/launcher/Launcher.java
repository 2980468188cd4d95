// Stand-in for the game launcher that the bootstrap downloads and starts:
// it only says that it started, and in which folder.
public class Launcher {

    public static void main(String[] args) {
        System.out.println("Launcher démarré dans " + System.getProperty("user.dir"));
    }
}
