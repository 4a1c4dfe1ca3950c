/*
 * Holds fourteen composable lambdas in one object. Each is wrapped once by
 * composableLambdaInstance when the object is first loaded, then read through its internal field
 * wherever it is needed. Twelve take only a Composer and an Int, while lambda_6 and lambda_8 also
 * take a RowScope receiver, so those two can only be invoked inside a Row-style scope. All but
 * lambda_4 delegate to the shared INSTANCE of a separate class, and lambda_4 carries its body
 * inline. Every wrapper passes a fixed integer key first and false second.
 */
package il.lansafen.field

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Because the wrappers live in an object, each is built once per process rather than on every call
 * that uses it. The casts only restate the function shape each wrapper is invoked with. Since the
 * fields are internal var, code anywhere in the module can replace one.
 */
object `ComposableSingletons$MainActivityKt` {

    /* Lambda #1 */
    internal var lambda_1: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1653622821, false, `ComposableSingletons$MainActivityKt$1`.INSTANCE) as Function2<Composer, Int, Unit>

    /* Lambda #2 */
    internal var lambda_2: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1637344411, false, `ComposableSingletons$MainActivityKt$7`.INSTANCE) as Function2<Composer, Int, Unit>

    /* Lambda #3 */
    internal var lambda_3: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1910604123, false, `ComposableSingletons$MainActivityKt$8`.INSTANCE) as Function2<Composer, Int, Unit>

    /* Lambda #4 */
    internal var lambda_4: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            -257760853,
            false,
            @Composable {
                // Shows the text that Localizer.translate returns for the nav_addr_hint resource,
                // drawn in the Muted color, and the lookup runs again each time this lambda
                // composes.
                Text(
                    Localizer.translate(R.string.nav_addr_hint),
                    color = Muted
                )
            }) as Function2<Composer, Int, Unit>

    /* Lambda #5 */
    internal var lambda_5: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1584290628, false, `ComposableSingletons$MainActivityKt$10`.INSTANCE) as Function2<Composer, Int, Unit>

    /* Lambda #6 */
    internal var lambda_6: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1206599670, false, `ComposableSingletons$MainActivityKt$11`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    /* Lambda #7 */
    internal var lambda_7: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1628123791, false, `ComposableSingletons$MainActivityKt$12`.INSTANCE) as Function2<Composer, Int, Unit>

    /* Lambda #8 */
    internal var lambda_8: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(548578719, false, `ComposableSingletons$MainActivityKt$13`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    /* Lambda #9 */
    internal var lambda_9: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1906333176, false, `ComposableSingletons$MainActivityKt$14`.INSTANCE) as Function2<Composer, Int, Unit>

    /* Lambda #10 */
    internal var lambda_10: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1467242490, false, `ComposableSingletons$MainActivityKt$2`.INSTANCE) as Function2<Composer, Int, Unit>

    /* Lambda #11 */
    internal var lambda_11: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1947037923, false, `ComposableSingletons$MainActivityKt$3`.INSTANCE) as Function2<Composer, Int, Unit>

    /* Lambda #12 */
    internal var lambda_12: Function2<Composer, Int, Unit> =
        composableLambdaInstance(28052329, false, `ComposableSingletons$MainActivityKt$4`.INSTANCE) as Function2<Composer, Int, Unit>

    /* Lambda #13 */
    internal var lambda_13: Function2<Composer, Int, Unit> =
        composableLambdaInstance(2013504544, false, `ComposableSingletons$MainActivityKt$5`.INSTANCE) as Function2<Composer, Int, Unit>

    /* Lambda #14 */
    internal var lambda_14: Function2<Composer, Int, Unit> =
        composableLambdaInstance(2039246812, false, `ComposableSingletons$MainActivityKt$6`.INSTANCE) as Function2<Composer, Int, Unit>
}
