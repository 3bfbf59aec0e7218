package cloud.renrofen.picolab.runtime;

public final class R {
    private R() {
    }
}
