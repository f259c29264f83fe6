/*
 * Stand-in for io.sweers.rxpalette, which no registry here serves: RxPalette.generate hands the
 * work to the real palette-v7 Palette.
 */
package io.sweers.rxpalette;

import android.graphics.Bitmap;
import android.support.v7.graphics.Palette;

import rx.Observable;

public final class RxPalette {

    private RxPalette() {
    }

    public static Observable<Palette> generate(Bitmap bitmap) {
        return Observable.fromCallable(() -> Palette.from(bitmap).generate());
    }
}
