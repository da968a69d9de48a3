/*
 * Shows a startup screen for the runtime and runs the bootstrap work off the main thread. onCreate
 * builds a scrollable column with a spinner, title, status, details and three buttons. It renders
 * the current RuntimeBootstrap snapshot and calls startBootstrap unless the launching intent asks
 * for recovery only. startBootstrap returns at once while startingFlag is set; otherwise it
 * renders a LOADING copy of the snapshot and queues a TaskRunnable on a single-thread executor.
 * While the user is still locked, a USER_UNLOCKED receiver registered between onStart and onStop,
 * and a check in onResume, can call startBootstrap again.
 */
package com.galnerio.client.runtime;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.functions.Function0;

import share.ShareThreadFactory;

public final class BootstrapActivity extends Activity {
    public static final int defaultFlags = 0;
    public TextView titleView;
    public TextView statusView;
    public TextView detailsView;
    public Button retryButton;
    public Button settingsButton;
    public Button exportDiagnosticsButton;
    public ProgressBar progressBar;

    /**
     * True only between a registration in onStart and the unregister in onStop, so the receiver is
     * never registered twice or unregistered without having been registered first.
     */
    public boolean receiverRegistered;
    public boolean pendingResume;
    /**
     * Stays false until the first onResume ends, so the resume right after onCreate does not start
     * bootstrap a second time.
     */
    public boolean resumedOnce;

    /**
     * One worker thread, so tasks queued by separate starts run one after another, never in
     * parallel.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor(
        new ShareThreadFactory(1)
    );
    /**
     * Set by startBootstrap when a start begins; while set, later calls return early and
     * renderSnapshot keeps the retry button disabled.
     */
    public final AtomicBoolean startingFlag = new AtomicBoolean(false);

    public final BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent gives a null action, which fails the equals check instead of throwing.
            if ("android.intent.action.USER_UNLOCKED".equals(intent != null ? intent.getAction() : null)) {
                startBootstrap();
            }
        }
    };

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GalnerioLog.bootStep("bootstrap.activity_on_create");

        // Base paddings in pixels; the same three values are also handed to the insets listener
        // below.
        int horizontal = dp(24);
        int vertical = dp(32);
        int topPadding = dp(40);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(horizontal, topPadding, horizontal, vertical);
        root.setBackgroundColor(Color.rgb(7, 12, 24));

        // Aplicar insets de safe area
        InsetsPaddingListener insetListener = new InsetsPaddingListener(horizontal, topPadding, vertical);
        ViewCompat.setOnApplyWindowInsetsListener(root, insetListener);

        ProgressBar pb = new ProgressBar(this);
        pb.setIndeterminate(true);
        progressBar = pb;

        TextView t = new TextView(this);
        t.setText("Galnerio Runtime");
        t.setTextSize(28.0f);
        t.setTextColor(Color.WHITE);
        t.setTypeface(t.getTypeface(), Typeface.BOLD);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, dp(24), 0, dp(10));
        titleView = t;

        TextView s = new TextView(this);
        s.setTextSize(18.0f);
        s.setTextColor(Color.rgb(0xCF, 0xE2, 0xFF)); // #CFE2FF
        s.setGravity(Gravity.CENTER);
        statusView = s;

        TextView d = new TextView(this);
        d.setTextSize(14.0f);
        d.setTextColor(Color.rgb(0x9D, 0xB0, 0xCD)); // #9DB0CD
        d.setGravity(Gravity.CENTER);
        d.setPadding(0, dp(16), 0, dp(24));
        detailsView = d;

        Button retryBtn = createButton("Tentar novamente", new BootstrapActivityAction(this, 0));
        retryButton = retryBtn;

        Button settingsBtn = createButton("Abrir configuracoes", new BootstrapActivityAction(this, 1));
        settingsButton = settingsBtn;

        Button exportBtn = createButton("Exportar diagnostico", new BootstrapActivityAction(this, 2));
        exportDiagnosticsButton = exportBtn;

        ProgressBar progress = progressBar;
        // -2 is WRAP_CONTENT and -1 is MATCH_PARENT: the spinner keeps its natural size and is
        // centred, while the text views and buttons below span the full width.
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(-2, -2);
        progressParams.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(progress, progressParams);

        TextView title = titleView;
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(-1, -2);
        titleLp.topMargin = 0;
        root.addView(title, titleLp);

        TextView status = statusView;
        LinearLayout.LayoutParams statusLp = new LinearLayout.LayoutParams(-1, -2);
        statusLp.topMargin = 0;
        root.addView(status, statusLp);

        TextView details = detailsView;
        LinearLayout.LayoutParams detailsLp = new LinearLayout.LayoutParams(-1, -2);
        detailsLp.topMargin = 0;
        root.addView(details, detailsLp);

        Button retry = retryButton;
        // Each button gets an 8 dp top margin, for example 24 px at density 3.0; the text views
        // rely on their own padding instead.
        int margin = dp(8);
        LinearLayout.LayoutParams retryLp = new LinearLayout.LayoutParams(-1, -2);
        retryLp.topMargin = margin;
        root.addView(retry, retryLp);

        Button settings = settingsButton;
        int settingsMargin = dp(8);
        LinearLayout.LayoutParams settingsLp = new LinearLayout.LayoutParams(-1, -2);
        settingsLp.topMargin = settingsMargin;
        root.addView(settings, settingsLp);

        Button export = exportDiagnosticsButton;
        int exportMargin = dp(8);
        LinearLayout.LayoutParams exportLp = new LinearLayout.LayoutParams(-1, -2);
        exportLp.topMargin = exportMargin;
        root.addView(export, exportLp);

        // The column sits inside a ScrollView so the screen can scroll when long details text or
        // large fonts make it taller than the display.
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(root);
        setContentView(scrollView);

        // Requested after the root is part of the content view, so the listener set above receives
        // the current window insets.
        ViewCompat.requestApplyInsets(root);

        // The existing snapshot is drawn before any start, so a recovery-only launch still shows
        // the current state and its buttons.
        renderSnapshot(RuntimeBootstrap.currentSnapshot(this));
        GalnerioLog.bootOk("bootstrap.activity_on_create");

        // A missing extra defaults to false, so a normal launch starts bootstrap right away.
        boolean recoveryMode = getIntent().getBooleanExtra("galnerio.bootstrap.recovery_only", false);
        if (!recoveryMode) {
            startBootstrap();
        }
    }

    @Override
    public final void onDestroy() {
        // A task already queued may still finish, but no new task is accepted after this point.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Registration only matters while the user is locked; the flag blocks a second
        // registration if onStart runs again without an onStop in between.
        if (!RuntimeBootstrap.isUserUnlocked(this) && !receiverRegistered) {
            IntentFilter filter = new IntentFilter("android.intent.action.USER_UNLOCKED");
            int sdkInt = Build.VERSION.SDK_INT;
            BroadcastReceiver receiver = unlockReceiver;
            // On API 33 and above, registration passes the not-exported flag; USER_UNLOCKED is a
            // system broadcast, so it still arrives.
            if (sdkInt >= 33) {
                registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(receiver, filter);
            }
            receiverRegistered = true;
        }
    }

    @Override
    public final void onStop() {
        if (receiverRegistered) {
            try {
                unregisterReceiver(unlockReceiver);
            } catch (Throwable e) {
                // An already unregistered receiver is ignored.
            }
            // Reset even when unregistering threw, so the next onStart can register again.
            receiverRegistered = false;
        }
        super.onStop();
    }

    @Override
    public final void onResume() {
        super.onResume();
        
        // Verificar se estava aguardando desbloqueio e agora está disponível
        if (resumedOnce && RuntimeBootstrap.currentSnapshot(this).state == RuntimeBootstrapState.WAITING_FOR_UNLOCK
                && RuntimeBootstrap.isUserUnlocked(this)) {
            startBootstrap();
        }
        
        resumedOnce = true;
    }

    public final void startBootstrap() {
        // Only the call that flips the flag from false to true continues; repeated calls, for
        // example from the unlock receiver and onResume together, return without side effects.
        if (!startingFlag.compareAndSet(false, true)) {
            return;
        }

        // The LOADING copy is rendered on the calling thread before the work is queued, so the
        // spinner shows and the retry and settings buttons hide at once.
        RuntimeBootstrapSnapshot loadingSnapshot = RuntimeBootstrapSnapshot.copy(
            RuntimeBootstrap.currentSnapshot(this),
            RuntimeBootstrapState.LOADING,
            null,
            null,
            false,
            null,
            null,
            0L,
            null,
            null,
            null,
            0L,
            2046
        );
        renderSnapshot(loadingSnapshot);

        ExecutorService executorService = executor;
        // The bootstrap work itself runs on the executor thread, not the calling thread.
        executorService.execute(new TaskRunnable(1, this));
    }

    public final void renderSnapshot(RuntimeBootstrapSnapshot snapshot) {
        ProgressBar progress = progressBar;
        // 0 is VISIBLE and 4 is INVISIBLE: outside LOADING the spinner is hidden but keeps its
        // space, so the text below does not shift.
        progress.setVisibility(
            snapshot.state == RuntimeBootstrapState.LOADING ? 0 : 4
        );

        TextView status = statusView;

        String statusText;
        RuntimeBootstrapState state = snapshot.state;
        // These labels follow enum ordinals, so reordering RuntimeBootstrapState or
        // RuntimeBootstrapStage constants changes the text. An unknown ordinal throws
        // NoWhenBranchMatchedException.
        switch (state.ordinal()) {
            case 0:
                statusText = "Preparando inicializacao segura";
                break;
            case 2:
                RuntimeBootstrapStage stage = snapshot.stage;
                String stageText;
                // A missing stage falls back to the generic Inicializando label instead of going
                // through the stage switch.
                if (stage == null) {
                    stageText = "Inicializando";
                } else {
                    switch (stage.ordinal()) {
                        case 1:
                            stageText = "Carregando o nucleo seguro";
                            break;
                        case 0:
                            stageText = "Verificando o aparelho";
                            break;
                        case 3:
                            stageText = "Abrindo armazenamento criptografado";
                            break;
                        case 2:
                            stageText = "Conectando o cofre do Android";
                            break;
                        case 4:
                            stageText = "Preservando dados da versao anterior";
                            break;
                        case 5:
                            stageText = "Abrindo a interface";
                            break;
                        default:
                            throw new NoWhenBranchMatchedException();
                    }
                }
                statusText = stageText;
                break;
            case 1:
                statusText = "Desbloqueie o aparelho para continuar";
                break;
            case 3:
                statusText = "Runtime pronto";
                break;
            case 4:
                statusText = "Runtime aberto com recursos limitados";
                break;
            case 5:
                statusText = "A inicializacao precisa de atencao";
                break;
            case 6:
                statusText = "Este APK nao e compativel com o aparelho";
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }

        status.setText(statusText);

        long page = snapshot.pageSize;
        // Integer division to KiB, for example 4096 gives 4 and 16384 gives 16; zero or negative
        // sizes show as 0.
        long pageKiB = page > 0L ? page / 1024 : 0L;

        TextView details = detailsView;

        StringBuilder detailsBuilder = new StringBuilder();
        RuntimeBootstrapError error = snapshot.error;
        if (error != null) {
            // The code line appears only when the snapshot carries an error.
            detailsBuilder.append("Codigo: " + error.wireName + "\n");
        }

        // A null version name prints as desconhecida; abi and correlationId are concatenated as
        // they are, so a null shows as the text null.
        detailsBuilder.append("Versao: ")
            .append(snapshot.versionName != null ? snapshot.versionName : "desconhecida")
            .append(" (")
            .append(snapshot.versionCode)
            .append(")\n");

        detailsBuilder.append("ABI: " + snapshot.abi + " | pagina: " + pageKiB + " KiB\n");
        detailsBuilder.append("Correlacao: " + snapshot.correlationId);

        details.setText(detailsBuilder.toString());

        Button retry = retryButton;
        RuntimeBootstrapState retryState = snapshot.state;
        // Retry is listed for exactly three states; in every other state it is GONE (8) and takes
        // no space.
        boolean showRetry = new LinkedHashSet<>(Arrays.asList(new RuntimeBootstrapState[] {
            RuntimeBootstrapState.WAITING_FOR_UNLOCK,
            RuntimeBootstrapState.RECOVERABLE_FAILURE,
            RuntimeBootstrapState.FATAL_FAILURE
        })).contains(retryState);
        retry.setVisibility(showRetry ? 0 : 8);

        Button retryBtn = retryButton;
        // Being visible is not enough: retry is clickable only when the snapshot is retryable and
        // no start is in progress.
        retryBtn.setEnabled(snapshot.retryable && !startingFlag.get());

        Button settingsBtn = settingsButton;
        RuntimeBootstrapState settingsState = snapshot.state;
        // Settings appear in every state except LOADING and IDLE.
        boolean showSettings = settingsState != RuntimeBootstrapState.LOADING && 
                               settingsState != RuntimeBootstrapState.IDLE;
        settingsBtn.setVisibility(showSettings ? 0 : 8);

        Button exportBtn = exportDiagnosticsButton;
        Button settingsVis = settingsButton;
        // Export copies the settings button's visibility, so this must stay after the settings
        // line; both buttons show and hide together.
        exportBtn.setVisibility(settingsVis.getVisibility());
    }

    public final Button createButton(String text, Function0 onClick) {
        Button button = new Button(this);
        button.setText(text);
        // Turns off any theme-applied upper-casing so the labels keep their given case.
        button.setAllCaps(false);
        button.setTextSize(16.0f);
        button.setOnClickListener(new ActionClickListener(0, onClick));
        return button;
    }

    public final int dp(int value) {
        Resources resources = getResources();
        // Multiplies by the display density and truncates toward zero, for example dp(24) at
        // density 2.625 gives 63 and dp(10) at 1.5 gives 15.
        return (int) (value * resources.getDisplayMetrics().density);
    }

    public static final class Companion {
    }
}
