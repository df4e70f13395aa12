/*
 * Builds the sign-in and sign-up screen as stateless Compose functions that are driven from one
 * place. LoginScreen holds every typed value, the agreement flag and the tab choice in saveable
 * state, and passes each value down with a setter lambda. AuthToggleBar flips showRegister, and
 * that flag decides whether LoginForm or SignupForm is composed. Both forms build their inputs
 * from FieldLabel and AuthField, and AuthField's eye toggle is the only state kept below the
 * screen. The typed values are read only by the fields that display them, and the action buttons
 * and links do nothing but call toast.
 */
package com.ixmetra.app.settings

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material.icons.filled.Pin
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixmetra.app.core.ui.BirdColors
import com.ixmetra.app.core.ui.PrimaryButton
import com.ixmetra.app.core.ui.toast

/**
 * Login / registration screen of the offline build. There is no real account and
 * no backend: every action only shows a toast explaining that the app is offline
 * and all data stays on this device.
 *
 * Two tabs (登录 / 注册) switch within the same screen via an animated pill slider:
 *   - 登录 (login): 手机号或邮箱 + 密码 (eye toggle masks/unmasks) + 忘记密码？ link
 *     + 登录 button.
 *   - 注册 (signup): account + 验证码 (with a side button) + 设置密码 (hint
 *     "不少于8位字符", eye toggle) + 注册 button + a "我同意 [服务条款] 和 [隐私政策]"
 *     row with a checkbox.
 * The two social icons below the forms only show a "暂未开放" toast.
 */
@Composable
fun LoginScreen(
    onBack: () -> Unit,   // not used by this screen
) {
    // Read once here so the social-icon click lambdas below can pass it to toast; each form reads
    // its own copy the same way.
    val context = LocalContext.current

    // ── State ────────────────────────────────────────────────────────────────
    var showRegister  by rememberSaveable { mutableStateOf(false) }   // false = 登录, true = 注册
    // These six values live in the screen rather than in the forms, so text typed in one tab is
    // still there after switching to the other and back. rememberSaveable also keeps them across
    // configuration changes such as rotation.
    var loginAccount  by rememberSaveable { mutableStateOf("") }
    var loginPassword by rememberSaveable { mutableStateOf("") }
    var signupEmail   by rememberSaveable { mutableStateOf("") }
    var signupOtp     by rememberSaveable { mutableStateOf("") }
    var signupPwd     by rememberSaveable { mutableStateOf("") }
    var agreeTerms    by rememberSaveable { mutableStateOf(false) }

    // ── Layout ───────────────────────────────────────────────────────────────
    Box(
        Modifier.fillMaxSize().background(BirdColors.bg)
    ) {
        // Soft translucent background circles.
        Box(
            Modifier.size(320.dp).offset(x = 170.dp, y = (-150).dp)
                .clip(CircleShape).background(BirdColors.tiffany.copy(alpha = 0.06f))
        )
        // Box stacks children without alignment at the top start, and offset moves a circle
        // without changing layout size. Each 320.dp circle is therefore pushed partly past the
        // edges: the first 170.dp right and 150.dp up, this one 170.dp left and 460.dp down.
        Box(
            Modifier.size(320.dp).offset(x = (-170).dp, y = 460.dp)
                .clip(CircleShape).background(BirdColors.warnBg.copy(alpha = 0.30f))
        )

        // Declared after the circles so it draws on top of them. verticalScroll comes before
        // padding, so the padding sits inside the scrolling content and scrolls with it instead of
        // staying fixed at the edges.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
                .padding(top = 56.dp, bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // ── Logo + brand + one-line value prop ────────────────────────
            Box(
                Modifier
                    .size(64.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(BirdColors.tiffany),
                contentAlignment = Alignment.Center,
            ) {
                // Decorative only, so it has no content description.
                Icon(
                    Icons.Filled.Pets,
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.size(32.dp),
                )
            }
            // The spacer heights (14, 6, 30) set the gaps between logo, title, tagline and toggle
            // bar.
            Spacer(Modifier.height(14.dp))
            Text(
                "八哥学舌",
                color = BirdColors.ink,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "帮助你与鸟儿建立深厚羁绊",
                color = BirdColors.inkSoft,
                fontSize = 15.sp,
            )
            // Larger gap that separates the branding block from the interactive part.
            Spacer(Modifier.height(30.dp))

            // ── 登录/注册 pill slider ─────────────────────────────────────
            AuthToggleBar(
                showRegister = showRegister,
                onSelect = { showRegister = it },
            )
            // Gap between the toggle bar and whichever form is active.
            Spacer(Modifier.height(24.dp))

            // ── Active form ───────────────────────────────────────────────
            if (showRegister) {
                // Only one branch is composed at a time, so the hidden form's AuthField instances
                // leave composition and lose their local eye-toggle state. The typed text survives
                // because it lives in the screen.
                SignupForm(
                    email = signupEmail,
                    onEmailChange = { signupEmail = it },
                    otp = signupOtp,
                    onOtpChange = { signupOtp = it },
                    password = signupPwd,
                    onPasswordChange = { signupPwd = it },
                    agreeTerms = agreeTerms,
                    onAgreeChange = { agreeTerms = it },
                )
            } else {
                // Receives only the login pair of values; the signup values and agreeTerms are
                // untouched while this form shows.
                LoginForm(
                    account = loginAccount,
                    onAccountChange = { loginAccount = it },
                    password = loginPassword,
                    onPasswordChange = { loginPassword = it },
                )
            }

            // Gap between the active form and the divider row.
            Spacer(Modifier.height(24.dp))

            // ── 其他方式登录 divider + social icons ───────────────────────
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both divider lines take weight 1f, so they split whatever width the centered
                // label leaves and the label stays in the middle.
                Box(
                    Modifier.weight(1f).height(1.dp).background(BirdColors.line)
                )
                Text(
                    "其他方式登录",
                    color = BirdColors.inkSoft,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(horizontal = 12.dp),
                )
                Box(
                    Modifier.weight(1f).height(1.dp).background(BirdColors.line)
                )
            }
            // Gap between the divider row and the social icons.
            Spacer(Modifier.height(16.dp))

            // The row wraps its content, and the parent column's CenterHorizontally alignment
            // centers the pair of circles.
            Row(
                horizontalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                // Both social circles call toast with the same message; only the icon and
                // background differ.
                SocialCircle(
                    icon = Icons.Filled.Chat,
                    bg = Color(0xFF07C160),
                    tint = Color.White,
                    onClick = { toast(context, "社交登录暂未开放，离线版无需登录") },
                )
                SocialCircle(
                    icon = Icons.Filled.FileDownload,
                    bg = Color(0xFF000000),
                    tint = Color.White,
                    onClick = { toast(context, "社交登录暂未开放，离线版无需登录") },
                )
            }
        }
    }
}

// ── Pill slider (登录 / 注册) ───────────────────────────────────────────────

@Composable
private fun AuthToggleBar(
    showRegister: Boolean,
    onSelect: (Boolean) -> Unit,
) {
    // The 4.dp padding comes after the background, so the colored track shows as a rim around the
    // pill. It also narrows the constraints, and maxWidth is measured after that padding.
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(50))
            .background(BirdColors.surfaceContainer)
            .padding(4.dp)
    ) {
        // Each tab's width is half of maxWidth, which the 4.dp padding already narrowed. For
        // example, a maxWidth of 320.dp gives a half of 160.dp. The pill rests at 0.dp for 登录
        // and moves one half to the right for 注册.
        val half = maxWidth / 2
        // Only two positions exist, so the target is a plain choice between 0.dp and half.
        val target = if (showRegister) half else 0.dp
        // On first composition the pill starts at its target without animating. After that, each
        // change of showRegister animates from wherever it currently is, so a quick double tap
        // reverses smoothly. With half = 160.dp, switching to 注册 animates 0.dp → 160.dp.
        val indicatorX by animateDpAsState(target, label = "authToggle")

        // Sliding pill behind the selected tab.
        Box(
            Modifier
                .offset(x = indicatorX)
                .width(half)
                .height(40.dp)
                .clip(CircleShape)
                .background(BirdColors.cardBg)
                .shadow(2.dp, CircleShape)
        )

        // Declared after the pill so the labels draw over it. Equal weights make each tab exactly
        // half wide, which matches the pill's width of half, and both are 40.dp tall, so the pill
        // lines up behind a tab.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Each tab reports a fixed Boolean rather than toggling, so tapping the tab that is
            // already selected changes nothing.
            ToggleTab(
                label = "登录",
                selected = !showRegister,
                onClick = { onSelect(false) },
                modifier = Modifier.weight(1f),
            )
            // selected here is the same flag that sets the pill target, so label color and pill
            // position can't disagree.
            ToggleTab(
                label = "注册",
                selected = showRegister,
                onClick = { onSelect(true) },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * Draws only the label and its tap area. The selected look comes from the sliding pill behind it
 * plus the label color.
 */
@Composable
private fun ToggleTab(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // clip comes before clickable, so the press ripple stays within the rounded shape instead of
    // filling a rectangle.
    Box(
        modifier
            .height(40.dp)
            .clip(CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (selected) BirdColors.tealBtn else BirdColors.inkSoft,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

// ── 登录 form ───────────────────────────────────────────────────────────────

@Composable
private fun LoginForm(
    account: String,
    onAccountChange: (String) -> Unit,
    password: String,
    onPasswordChange: (String) -> Unit,
) {
    // Used by the forgot-password link and the 登录 button lambdas.
    val context = LocalContext.current

    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start,
    ) {
        // Each field is preceded by a FieldLabel, which gives it a small inset caption above the
        // input.
        FieldLabel("手机号或邮箱")
        AuthField(
            value = account,
            onValueChange = onAccountChange,
            placeholder = "输入账号",
            leadingIcon = Icons.Filled.Person,
        )
        Spacer(Modifier.height(14.dp))

        FieldLabel("密码")
        // isPassword gives this field its masked input and an eye toggle whose state is separate
        // from the signup password field.
        AuthField(
            value = password,
            onValueChange = onPasswordChange,
            placeholder = "输入密码",
            leadingIcon = Icons.Filled.Lock,
            isPassword = true,
        )
        // Kept small because the link below carries its own 8.dp padding.
        Spacer(Modifier.height(2.dp))

        // align(Alignment.End) overrides the column's Start alignment for this child only. padding
        // comes after clickable, so the 8.dp around the text is part of the tap area, and the clip
        // rounds the ripple.
        Text(
            "忘记密码？",
            color = BirdColors.amber,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .align(Alignment.End)
                .clip(RoundedCornerShape(8.dp))
                .clickable { toast(context, "离线版无需密码，数据全在本机") }
                .padding(8.dp),
        )
        // Together with the link's bottom padding, this sets the gap above the button.
        Spacer(Modifier.height(16.dp))

        // Passed positionally to PrimaryButton as label, click action and modifier.
        PrimaryButton(
            "登录",
            { toast(context, "离线版无需账号，数据全部保存在本机") },
            Modifier.fillMaxWidth(),
        )
    }
}

// ── 注册 form ──────────────────────────────────────────────────────────────

@Composable
private fun SignupForm(
    email: String,
    onEmailChange: (String) -> Unit,
    otp: String,
    onOtpChange: (String) -> Unit,
    password: String,
    onPasswordChange: (String) -> Unit,
    agreeTerms: Boolean,
    onAgreeChange: (Boolean) -> Unit,
) {
    // Used by the code button, the 注册 button and the two policy links.
    val context = LocalContext.current

    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start,
    ) {
        // The caption matches the login form's, but this field is bound to signupEmail and not
        // loginAccount.
        FieldLabel("手机号或邮箱")
        // An Email icon here versus Person in the login form is the only visual difference between
        // the two account fields.
        AuthField(
            value = email,
            onValueChange = onEmailChange,
            placeholder = "输入注册账号",
            leadingIcon = Icons.Filled.Email,
        )
        // Same 14.dp rhythm between field groups as the login form.
        Spacer(Modifier.height(14.dp))

        // The code field and its button share one row.
        FieldLabel("验证码")
        // AuthField applies fillMaxWidth after the weight(1f) passed in, so the field takes
        // whatever width is left once the 10.dp spacer and the button are measured.
        Row(verticalAlignment = Alignment.CenterVertically) {
            AuthField(
                value = otp,
                onValueChange = onOtpChange,
                placeholder = "输入验证码",
                leadingIcon = Icons.Filled.Pin,
                modifier = Modifier.weight(1f),
            )
            // Fixed gap between the code field and its button.
            Spacer(Modifier.width(10.dp))
            // The 56.dp height matches the Material 3 outlined text field's default minimum
            // height, so the button lines up with the field beside it.
            Button(
                onClick = { toast(context, "测试期无需验证码") },
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = BirdColors.warnBg,
                    contentColor = BirdColors.onSecondaryContainer,
                ),
                modifier = Modifier.height(56.dp),
            ) {
                // TextAlign.Center keeps the label centered if it wraps on a narrow screen.
                Text("获取验证码", fontSize = 13.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            }
        }
        // Gap between the code row and the password caption.
        Spacer(Modifier.height(14.dp))

        FieldLabel("设置密码")
        // The placeholder shows a length hint, but nothing checks the length of the value.
        AuthField(
            value = password,
            onValueChange = onPasswordChange,
            placeholder = "不少于8位字符",
            leadingIcon = Icons.Filled.Lock,
            isPassword = true,
        )
        // Slightly larger gap above the primary action.
        Spacer(Modifier.height(18.dp))

        PrimaryButton(
            "注册",
            { toast(context, "离线版无需注册，数据全部保存在本机") },
            Modifier.fillMaxWidth(),
        )
        // Gap between the 注册 button and the agreement row.
        Spacer(Modifier.height(14.dp))

        // ── 我同意 服务条款 和 隐私政策 ────────────────────────────────
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This icon is the only control that changes agreeTerms. Each tap sends the negation
            // of the current value, and the parent writes it back, which swaps the icon and tint.
            // The 2.dp padding sits inside the 18.dp clickable box, so the glyph is drawn at
            // 14.dp.
            Icon(
                if (agreeTerms) Icons.Filled.CheckBox else Icons.Filled.CheckBoxOutlineBlank,
                contentDescription = "同意服务条款",
                tint = if (agreeTerms) BirdColors.tealBtn else BirdColors.grayBlue,
                modifier = Modifier
                    .size(18.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .clickable { onAgreeChange(!agreeTerms) }
                    .padding(2.dp),
            )
            // Gap between the checkbox and the sentence.
            Spacer(Modifier.width(6.dp))
            // The sentence is split into separate Text calls so each highlighted term can have its
            // own tap target and its own toast.
            Text("我同意 ", color = BirdColors.inkSoft, fontSize = 13.sp)
            // The vertical padding sits inside the clickable, so the tap area is slightly taller
            // than the text.
            Text(
                "服务条款",
                color = BirdColors.tealBtn,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .clickable { toast(context, "离线买断版，无账号无条款") }
                    .padding(vertical = 2.dp),
            )
            Text(" 和 ", color = BirdColors.inkSoft, fontSize = 13.sp)
            // Styled like the terms link, with a different toast message.
            Text(
                "隐私政策",
                color = BirdColors.tealBtn,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .clickable { toast(context, "数据全部在本机，不上传不收集") }
                    .padding(vertical = 2.dp),
            )
        }
    }
}

// ── Shared field bits ───────────────────────────────────────────────────────

@Composable
private fun FieldLabel(text: String) {
    // The 4.dp start padding indents the caption a little from the field's outline edge.
    Text(
        text,
        color = BirdColors.inkSoft,
        fontSize = 14.sp,
        modifier = Modifier.padding(start = 4.dp, bottom = 6.dp),
    )
}

/**
 * A 48.dp tappable circle whose clip comes before background and clickable, so both the fill and
 * the ripple are round.
 */
@Composable
private fun SocialCircle(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    bg: Color,
    tint: Color,
    onClick: () -> Unit,
) {
    Box(
        Modifier
            .size(48.dp)
            .clip(CircleShape)
            .background(bg)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Decorative icon with no content description; the circle's click handler gives it its
        // action.
        Icon(
            icon,
            contentDescription = null,
            tint = tint,
            modifier = Modifier.size(22.dp),
        )
    }
}

/**
 * Single-line outlined text field with a surface-container-low fill, an
 * outline-variant border, a teal focused border and cursor, a leading icon and,
 * for password fields, a trailing eye toggle that masks/unmasks the input.
 */
@Composable
private fun AuthField(
    leadingIcon: androidx.compose.ui.graphics.vector.ImageVector,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    isPassword: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // The MutableState object is kept so it can be handed to AuthFieldIcon, while the delegated
    // show below reads and writes the same state. It uses remember rather than rememberSaveable,
    // so each field starts masked after a configuration change or after its form leaves
    // composition.
    val showState = remember { mutableStateOf(false) }
    var show by showState
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = true,
        shape = RoundedCornerShape(16.dp),
        modifier = modifier.fillMaxWidth(),
        textStyle = TextStyle(color = BirdColors.ink, fontSize = 16.sp),
        placeholder = {
            Text(placeholder, color = BirdColors.grayBlue, fontSize = 14.sp)
        },
        leadingIcon = {
            Icon(leadingIcon, contentDescription = null, tint = BirdColors.grayBlue,
                modifier = Modifier.size(20.dp))
        },
        trailingIcon = if (isPassword) {
            {
                // Toggles the one shared state, which triggers recomposition. That updates the
                // visualTransformation below and the icon content together.
                IconButton(onClick = { show = !show }) {
                    // Receives the MutableState itself, not the current Boolean.
                    AuthFieldIcon(showState)
                }
            }
        } else null,
        visualTransformation = if (isPassword && !show) PasswordVisualTransformation() else VisualTransformation.None,
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = BirdColors.surfaceContainerLow,
            unfocusedContainerColor = BirdColors.surfaceContainerLow,
            cursorColor = BirdColors.tealBtn,
            focusedBorderColor = BirdColors.tealBtn,
            unfocusedBorderColor = BirdColors.outlineVariant,
        ),
    )
}
