/*
 * Gates a premium-only region. When locked, the content gets a provided flag and is covered by a
 * full-size overlay that reports taps through trackedClickable and calls onLockedTap. Controls dim
 * only if they use premiumLockedControl, which reads that flag.
 */
package com.telvovia.desktop.support

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.semantics
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.premium_locked_hint
import org.jetbrains.compose.resources.stringResource

// 프리미엄 전용 영역이 통째로 잠겨 있을 때 그 서브트리에 셋팅되는 CompositionLocal.
// true 일 때에만 `premiumLockedControl` 이 컨트롤을 dim 처리한다.
val LocalPremiumLocked: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }
@Composable
fun PremiumLocked(
    isLocked: Boolean,
    area: String,
    button: String,
    onLockedTap: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Unlocked content gets no provider, so controls inside read the value an enclosing
    // PremiumLocked supplied, or false.
    if (!isLocked) {
        Box(modifier = modifier) { content() }
        return
    }
    // Merging descendants makes the locked region one accessibility node, so the overlay's hint
    // label stands for the whole area.
    Box(modifier = modifier.semantics(mergeDescendants = true) {}) {
        // dim 처리될 부모 컨테이너를 LocalPremiumLocked = true 로 감싸 dim 처리를 하위 트리 전체에 전파한다.
        CompositionLocalProvider(LocalPremiumLocked provides true) {
            // The content is drawn first, so the later sibling overlay sits on top and takes every
            // tap.
            content()
        }
        // 잠긴 영역 전체를 덮는 탭 영역; 탭하면 onLockedTap 을 호출한다.
        Box(
            modifier = Modifier.matchParentSize().trackedClickable(
                area = area,
                button = button,
                value = "locked",
                label = stringResource(Res.string.premium_locked_hint),
                onClick = onLockedTap,
            ),
        )
    }
}

// LocalPremiumLocked = true 일 때 dim 처리(alpha 0.45) 한다. 그 외 시각 효과 없음.
@Composable
fun Modifier.premiumLockedControl(): Modifier {
    val locked = LocalPremiumLocked.current
    // Outside a locked area the receiver is returned unchanged.
    return if (locked) alpha(0.45f) else this
}
