package androidx.car.app.projected;

public final class R {

    private R() {}
}
