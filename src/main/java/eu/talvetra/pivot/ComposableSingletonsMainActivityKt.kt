/*
 * Holds one cached composable lambda instance per slot, built when the object is first used and
 * reused on every later composition. Each instance pairs a fixed integer key with a block value
 * declared at file level. Three blocks draw text: the app name, and the Start and Stop labels.
 * Every other block ignores its arguments and draws nothing. Plain slots take a Composer and a
 * change mask, while scoped slots first take a RowScope or ColumnScope receiver.
 */
package eu.talvetra.pivot

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource

// Each key identifies the lambda's group in the composition.
@Suppress("UNCHECKED_CAST")
internal object ComposableSingletonsMainActivityKt {
    /**
     * The target type is inferred from the declared property type, and erasure leaves the cast
     * unchecked, so a mismatch only surfaces when the value is invoked.
     */
    private fun <T> Any.uncheckedCast(): T = this as T

    /**
     * The second argument of every call here is the tracked flag, always false. AppTitle is
     * declared as a composable with no parameters, and Compose lowers that to a function taking a
     * Composer and a change mask, which is the type this cast expects.
     */
    internal val lambda_1: (Composer, Int) -> Unit =
        composableLambdaInstance(-1941655443, false, AppTitle) as (Composer, Int) -> Unit
    /**
     * Block suffixes do not follow slot order: lambda_2 wraps block 12, while lambda_10 wraps
     * block 2.
     */
    internal val lambda_2: (Composer, Int) -> Unit =
        composableLambdaInstance(-668909979, false, ComposableSingletonsMainActivity12) as (Composer, Int) -> Unit
    internal val lambda_3: (Composer, Int) -> Unit =
        composableLambdaInstance(-1753119914, false, ComposableSingletonsMainActivity16) as (Composer, Int) -> Unit
    internal val lambda_4: (Composer, Int) -> Unit =
        composableLambdaInstance(1321066587, false, ComposableSingletonsMainActivity17) as (Composer, Int) -> Unit
    internal val lambda_5: (Composer, Int) -> Unit =
        composableLambdaInstance(972002756, false, ComposableSingletonsMainActivity18) as (Composer, Int) -> Unit
    internal val lambda_6: (Composer, Int) -> Unit =
        composableLambdaInstance(-1104892457, false, ComposableSingletonsMainActivity19) as (Composer, Int) -> Unit
    internal val lambda_7: (Composer, Int) -> Unit =
        composableLambdaInstance(-1699913088, false, ComposableSingletonsMainActivity20) as (Composer, Int) -> Unit
    internal val lambda_8: (Composer, Int) -> Unit =
        composableLambdaInstance(1969294044, false, ComposableSingletonsMainActivity21) as (Composer, Int) -> Unit
    internal val lambda_9: (Composer, Int) -> Unit =
        composableLambdaInstance(1620230213, false, ComposableSingletonsMainActivity22) as (Composer, Int) -> Unit
    internal val lambda_10: (Composer, Int) -> Unit =
        composableLambdaInstance(1936625610, false, ComposableSingletonsMainActivity2) as (Composer, Int) -> Unit
    internal val lambda_11: (Composer, Int) -> Unit =
        composableLambdaInstance(-1804177485, false, ComposableSingletonsMainActivity3) as (Composer, Int) -> Unit
    /**
     * Scoped lambdas take the RowScope or ColumnScope receiver as their first parameter. That is
     * why their type has arity three; the instance reports arity two at run time, so that cast is unchecked.
     */
    internal val lambda_12: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(-945823067, false, StartLabel).uncheckedCast()
    /**
     * lambda_12 and lambda_13 are the only row-scoped slots whose blocks render text.
     */
    internal val lambda_13: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(423362316, false, StopLabel).uncheckedCast()
    internal val lambda_14: (Composer, Int) -> Unit =
        composableLambdaInstance(-824899148, false, ComposableSingletonsMainActivity6) as (Composer, Int) -> Unit
    internal val lambda_15: (Composer, Int) -> Unit =
        composableLambdaInstance(1634370283, false, ComposableSingletonsMainActivity7) as (Composer, Int) -> Unit
    /**
     * This is the only slot with a ColumnScope receiver, so its block needs its own empty literal
     * rather than an alias.
     */
    internal val lambda_16: (ColumnScope, Composer, Int) -> Unit =
        composableLambdaInstance(-1918995374, false, ComposableSingletonsMainActivity8).uncheckedCast()
    internal val lambda_17: (Composer, Int) -> Unit =
        composableLambdaInstance(-202032692, false, ComposableSingletonsMainActivity9) as (Composer, Int) -> Unit
    internal val lambda_18: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(1313525996, false, ComposableSingletonsMainActivity10).uncheckedCast()
    internal val lambda_19: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(-333836946, false, ComposableSingletonsMainActivity11).uncheckedCast()
    internal val lambda_20: (Composer, Int) -> Unit =
        composableLambdaInstance(-699813581, false, ComposableSingletonsMainActivity13) as (Composer, Int) -> Unit
    internal val lambda_21: (Composer, Int) -> Unit =
        composableLambdaInstance(-1195197948, false, ComposableSingletonsMainActivity14) as (Composer, Int) -> Unit
    internal val lambda_22: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(520750703, false, ComposableSingletonsMainActivity15).uncheckedCast()
}

// The wrapped blocks, each a value of its lowered function type.
internal val AppTitle: @Composable () -> Unit = { Text(stringResource(R.string.app_name)) }
/**
 * Both labels discard the RowScope and pass the composer and change mask through unchanged;
 * StopLabel called with a mask of 0 hands 0 to label along with the text "Stop".
 */
internal val StartLabel: (RowScope, Composer, Int) -> Unit = { _, c, changed -> label("Start", c, changed) }
internal val StopLabel: (RowScope, Composer, Int) -> Unit = { _, c, changed -> label("Stop", c, changed) }

/**
 * Wraps Text in a composable lambda, casts it to its lowered form and invokes it at once with the
 * caller's composer and mask. A new lambda object is created on each call.
 */
@Suppress("UNCHECKED_CAST")
private fun label(
    text: String,
    composer: Composer,
    changed: Int,
) = (@Composable { Text(text) } as (Composer, Int) -> Unit)(composer, changed)

// No screen of this app shows the others.
private val none: (Composer, Int) -> Unit = { _, _ -> }
/**
 * This has the same no-op shape as none, with a leading RowScope parameter.
 */
private val noneInRow: (RowScope, Composer, Int) -> Unit = { _, _, _ -> }
/**
 * The aliases share the single none object, so these slots differ only by key. none and noneInRow
 * must stay declared above the aliases, since file-level values initialize in declaration order.
 */
internal val ComposableSingletonsMainActivity2 = none
internal val ComposableSingletonsMainActivity3 = none
internal val ComposableSingletonsMainActivity6 = none
internal val ComposableSingletonsMainActivity7 = none
internal val ComposableSingletonsMainActivity8: (ColumnScope, Composer, Int) -> Unit = { _, _, _ -> }
internal val ComposableSingletonsMainActivity9 = none
/**
 * Blocks 10, 11 and 15 feed lambda_18, lambda_19 and lambda_22, whose types take a RowScope, so
 * they alias noneInRow.
 */
internal val ComposableSingletonsMainActivity10 = noneInRow
internal val ComposableSingletonsMainActivity11 = noneInRow
internal val ComposableSingletonsMainActivity12 = none
internal val ComposableSingletonsMainActivity13 = none
internal val ComposableSingletonsMainActivity14 = none
internal val ComposableSingletonsMainActivity15 = noneInRow
internal val ComposableSingletonsMainActivity16 = none
internal val ComposableSingletonsMainActivity17 = none
internal val ComposableSingletonsMainActivity18 = none
internal val ComposableSingletonsMainActivity19 = none
internal val ComposableSingletonsMainActivity20 = none
internal val ComposableSingletonsMainActivity21 = none
/**
 * Block 22 backs lambda_9; like every plain alias it resolves to none, so invoking lambda_9 emits
 * nothing.
 */
internal val ComposableSingletonsMainActivity22 = none
