/**
 * Stat bookkeeping for a finished run.
 */
public final class GameUtil {

    /**
     * Records the stats of the given state into the running tallies
     * and updates both voices.
     */
    public static void updateStats(RunState state) {

        prepareUnit(state);
        GameCore.app.runtime.state.run = state;

        // The order matters: a triggered state is marked detected first, so that detected can then
        // set flags[0] on the model.
        if (state.triggered)
            state.detected = true;
        if (state.detected)
            state.model.visited[0] = true;

        writeStat((byte) 19, state.timerStart, state.model);
        Owner bank = state.bank;
        AnimationState mem = bank.anim;
        int rawStep = bank.value;
        int totalSteps = bank.rate;

        writeStat((byte) 20, rawStep, mem);
        writeStat((byte) 21, mem.ticks, mem);
        applyFlag(false, mem);
        applySteps(totalSteps, mem);

        GameRuntime model = GameCore.app.runtime;
        boolean isLive = model.state.phase == 0;

        // --- Global aggregate stats ---
        if (isLive) {
            AnimationState global = model.state.animation;
            AnimationState anim = state.model;
            global.ticks++;
            // This is true once the tally has counted more than 10 runs, and it is passed to every
            // recordRatio call below.
            boolean s = global.ticks > 10;

            // Stat 28 is shifted into 16.16 here, so each ratio comes out in 16.16. For example,
            // stat 22 = 1 and stat 28 = 4 give (1 << 32) / (4 << 16) = 16384, which is 0.25.
            int totalD = getValue((byte) 28, anim) << 16;

            for (int dir = 0; dir < 4; dir++) {
                int ratio = (int) (((long)
                        (getValue((byte) (dir + 22), anim) << 16) << 16) / totalD);
                recordRatio((byte) dir, ratio, s, global);
            }

            int distVal = getValue((byte) 0, anim);
            int ratioHR1 = 0;
            // The ratio stays 0 when the distance is zero, so that case never divides. The weights
            // are 4, 1, 1, 2 and 3. For example, a weighted sum of 10 over a distance of 5 gives
            // 131072, which is 2.0 in 16.16.
            if (distVal > 0)
                ratioHR1 = (int) (((long)
                        (((getValue((byte) 2, anim) * 4)
                          + (getValue((byte) 15, anim))
                          + (getValue((byte) 9, anim))
                          + (getValue((byte) 10, anim) * 2)
                          + (getValue((byte) 11, anim) * 3)) << 16) << 16)
                        / (distVal << 16));

            recordRatio((byte) 4, ratioHR1, s, global);

            int bcDist = getValue((byte) 0, anim);
            int ratioBC = 0;
            if (bcDist > 0)
                ratioBC = (int) (((long)
                        (getValue((byte) 5, anim) << 16) << 16) / (bcDist << 16));

            recordRatio((byte) 5, ratioBC, s, global);

            int hrVal = getValue((byte) 28, anim) << 16;
            int cVal = getValue((byte) 26, anim);
            int bcVal;
            // From 32768 up, cVal << 16 no longer fits in an int, so the value is divided by 1000
            // first and the fraction is dropped. Below that, 65536000 is 1000 << 16, so 500 gives
            // 32768, which is 0.5.
            if (cVal >= 32768)
                bcVal = (cVal / 1000) << 16;
            else
                bcVal = (int) (((long)(cVal << 16) << 16) / 65536000);

            // Because hrVal is already shifted, bcVal / hrVal stays in 16.16.
            recordRatio((byte) 6, (int) (((long)
                    bcVal << 16) / hrVal), s, global);

            int endurVal = getValue((byte) 28, anim);
            int flagsVal = getValue((byte) 27, anim);
            int scale = 1;

            // Halve the magnitude until the value fits in 16.16 fixed point
            while ((flagsVal / scale) >= 32768)
                scale *= 2;

            // This is flagsVal / endurVal in 16.16, split into a scaled quotient part plus a
            // remainder part. For example, flagsVal = 100000 gives scale 4, and with endurVal 10
            // the result is (25000 << 16) / 10 * 4 + 0 = 655360000, which is 10000.0.
            int avgVal = (flagsVal / scale << 16)
                    / endurVal * scale
                    + (flagsVal % scale << 16) / endurVal;

            // 13107200 is 200 << 16, so this records avgVal / 200 in 16.16.
            recordRatio((byte) 7, (int) (((long)
                    avgVal << 16) / 13107200), s, global);
        }

        // --- Per-unit aggregates ---
        AnimationState agg = model.state.altAnimation;
        AnimationState anim = state.model;
        int id = anim.speed;
        int energyVal = getValue((byte) 20, anim);
        int totalRateVal = computeRate(anim.table[18], anim.table[19]);
        int kmhVal = getValue((byte) 19, anim);

        if (isLive) {
            // In the live phase, table[21] keeps the highest energy and table[22] the longest
            // session, where flags[0] counts as 15.
            if (agg.table[21] < energyVal)
                agg.table[21] = energyVal;
            if (anim.visited[1] || anim.visited[0]) {
                int sessionDuration = anim.ticks - 1;
                if (anim.visited[0])
                    sessionDuration = 15;
                if (agg.table[22] < sessionDuration)
                    agg.table[22] = sessionDuration;
            }
            // table[19] counts every live run and table[20] only the runs with flags[0].
            agg.table[19]++;
            if (anim.visited[0]) {
                agg.table[20]++;
                if (agg.table[18] < totalRateVal)
                    agg.table[18] = totalRateVal;
            }
            // Zero means no minimum has been set yet, so the first kmh value is always taken.
            if (agg.table[23] == 0 || agg.table[23] > kmhVal)
                agg.table[23] = kmhVal;
        } else {
            // Each id owns three slots from 29 + id * 3: best energy, lowest kmh and best rate.
            // The record flags are checked against the old values before those slots are updated
            // below, so moving these checks after the updates would stop them from ever firing.
            if (agg.table[29 + id * 3] < energyVal)
                agg.visited[0] = true;
            if (anim.visited[0]) {
                // As with table[23], a zero slot counts as unset.
                if (agg.table[29 + id * 3 + 1] == 0
                        || agg.table[29 + id * 3 + 1] > kmhVal)
                    agg.visited[1] = true;
                if (agg.table[29 + id * 3 + 2] < totalRateVal)
                    agg.visited[2] = true;
            }
            agg.table[26]++;
            agg.table[24] += (getValue((byte) 15, anim));
            int peakVal = getValue((byte) 16, anim);
            agg.table[25] = agg.table[25] > peakVal
                    ? agg.table[25] : peakVal;
            int ci = 29 + id * 3 + 0;
            agg.table[ci] = agg.table[ci] > energyVal
                    ? agg.table[ci] : energyVal;
            if (anim.visited[0]) {
                agg.table[27]++;
                agg.table[18] = agg.table[18] > totalRateVal
                        ? agg.table[18] : totalRateVal;
                int si = 29 + id * 3 + 1;
                if (agg.table[si] == 0)
                    agg.table[si] = kmhVal;
                else
                    agg.table[si] = agg.table[si] < kmhVal
                            ? agg.table[si] : kmhVal;
                int rc = 29 + id * 3 + 2;
                agg.table[rc] = agg.table[rc] > totalRateVal
                        ? agg.table[rc] : totalRateVal;
            }
            // table[28] keeps the highest value of 100 * table[20] / table[0]. A zero table[0]
            // counts as -1, so that run never divides and never raises the maximum.
            agg.table[28] = agg.table[28] > (anim.table[0] != 0
                    ? 100 * anim.table[20] / anim.table[0] : -1)
                    ? agg.table[28] : (anim.table[0] != 0
                    ? 100 * anim.table[20] / anim.table[0] : -1);
        }

        // These run in both phases. table[0] takes stat 0, while table[1] to table[12] take stats
        // 2 to 13, one index ahead. table[13] and table[14] keep maxima and the rest are sums.
        agg.table[0] += (getValue((byte) 0, anim));
        agg.table[1] += (getValue((byte) 2, anim));
        agg.table[2] += (getValue((byte) 3, anim));
        agg.table[3] += (getValue((byte) 4, anim));
        agg.table[4] += (getValue((byte) 5, anim));
        agg.table[5] += (getValue((byte) 6, anim));
        agg.table[6] += (getValue((byte) 7, anim));
        agg.table[7] += (getValue((byte) 8, anim));
        agg.table[8] += (getValue((byte) 9, anim));
        agg.table[9] += (getValue((byte) 10, anim));
        agg.table[10] += (getValue((byte) 11, anim));
        agg.table[11] += (getValue((byte) 12, anim));
        agg.table[12] += (getValue((byte) 13, anim));
        int stat14 = getValue((byte) 14, anim);
        agg.table[13] = agg.table[13] > stat14
                ? agg.table[13] : stat14;
        int stat17 = getValue((byte) 17, anim);
        agg.table[14] = agg.table[14] > stat17 ?
                agg.table[14] : stat17;
        agg.table[15] += (getValue((byte) 18, anim));
        agg.table[16] += (getValue((byte) 19, anim));
        agg.table[17] += (getValue((byte) 20, anim));

        Voice[] voices = model.state.voices;
        AnimationState anim2 = state.model;
        AnimationState memR = model.state.altAnimation;

        // Exactly two voices are processed, so the voices array needs at least two entries.
        for (int v = 0; v < 2; v++) {
            Voice voice = voices[v];

            // In phase 0 the wave phase is always recomputed. Otherwise it is recomputed only when
            // flags[0] is set and the ticks reach or beat the voice's count for this speed, which
            // is stored first.
            if (voice.kind != 1) {
                int u = 0;
                if (GameCore.app.runtime.state.phase == 0)
                    u = 1;

                if (u == 0) {
                    int h = anim2.speed;
                    int i = anim2.ticks;
                    if (anim2.visited[0] && voice.counters[h] <= i) {
                        voice.counters[h] = i;
                        voice.wavePhase = GameCore.computeWavePhase(voice);
                    }
                } else {
                    voice.wavePhase = GameCore.computeWavePhase(voice);
                }
            } else {
                prepareVoice(voice);
                updateVoice(voice);
                finishVoice(voice);
                clearAll(voice);

                // A sample only ever rises, because a lower grade is ignored. Grade 3 sets holding
                // and lower grades set gateOn.
                for (int l = 0; l < 6; l++) {

                    byte threshold = voice.sample[l];
                    byte strength = 0;

                    switch (l) {
                        case 0:
                            strength = gradeOf(
                                    getValue((byte) 1, memR),
                                    20, 40, 80);
                            break;
                        case 1:
                            strength = gradeOf(
                                    getValue((byte) 0, memR),
                                    80, 400, 800);
                            break;
                        case 2:
                            strength = gradeOf(
                                    getValue((byte) 24, memR),
                                    8, 20, 40);
                            break;
                        case 3:
                            strength = gradeOf(
                                    getValue((byte) 6, memR),
                                    4, 8, 20);
                            break;
                        case 4:
                            strength = gradeOf(
                                    getValue((byte) 16, memR),
                                    1800000, 3600000, 5400000);
                            break;
                        case 5:
                            strength = gradeOf(
                                    GameCore.loadScoreTable().wavePhase * 100,
                                    2500, 5000, 10000);
                            break;
                    }

                    if (strength > threshold) {
                        voice.sample[l] = strength;
                        if (strength == 3)
                            voice.holding[l] = true;
                        else
                            voice.gateOn[l] = true;
                    }
                }

                // In phase 0 only w = 0, 1, 2, 4 and 9 are checked. w = 0 has no case, so it is
                // never set here.
                for (int w = 0; w < 12; w++) {

                    if (GameCore.app.runtime.state.phase == 0 &&
                            (w == 10 || w == 3 || w == 8 ||
                                    w == 5 || w == 6 || w == 11 || w == 7))
                        continue;

                    // Once set, fadeIn stays set and is never checked again.
                    if (voice.fadeIn[w])
                        continue;

                    boolean bool = false;

                    switch (w) {
                        case 1:
                        case 2:
                            bool = true;
                            break;
                        case 3:
                            if (anim2.visited[0] &&
                                    getValue((byte) 19, anim2) < 300000)
                                bool = true;
                            break;
                        case 4:
                            if (getValue((byte) 0, memR) >= 320)
                                bool = true;
                            break;
                        case 5:
                            if (anim2.speed == 0 && anim2.visited[0])
                                bool = true;
                            break;
                        case 6:
                            if (anim2.speed == 2 && anim2.visited[0] &&
                                    getValue((byte) 1, anim2) >= 5)
                                bool = true;
                            break;
                        case 7:
                            Voice b = GameCore.loadScoreTable();
                            int count = 0;
                            if (anim2.visited[0]) {
                                // The count stops at 3, which is all that case 7 needs.
                                for (int c = 0; c < 12 && count < 3; c++) {
                                    if (b.counters[c] > 0)
                                        count++;
                                }
                            }
                            if (count == 3)
                                bool = true;
                            break;
                        case 8:
                            if (getValue((byte) 2, anim2) >= 4)
                                bool = true;
                            break;
                        case 9:
                            if (anim2.visited[0] &&
                                    getValue((byte) 1, anim2) >= 6 &&
                                    7 == anim2.speed)
                                bool = true;
                            break;
                        case 10:
                            if (anim2.visited[0] &&
                                    anim2.ticks >= 5)
                                bool = true;
                            break;
                        case 11:
                            Voice snarB = GameCore.loadScoreTable();
                            bool = true;
                            // This needs counters 0 to 10 all positive. Counter 11 is not checked.
                            for (int r = 0; r < 11; r++) {
                                if (snarB.counters[r] <= 0) {
                                    bool = false;
                                    break;
                                }
                            }
                            break;
                    }

                    if (bool) {
                        voice.fadeIn[w] = true;
                        voice.keyed[w] = true;
                    }
                }

                for (int z = 0; z < 5; z++) {

                    // In phase 0 only z = 4 is checked.
                    if (GameCore.app.runtime.state.phase == 0 && z != 4)
                        continue;

                    if (voice.fadeOut[z])
                        continue;

                    boolean bool = false;

                    switch (z) {
                        case 0:
                            if (getValue((byte) 0, anim2) >= 42)
                                bool = true;
                            break;
                        case 1:
                            if (anim2.speed == 11 && anim2.visited[0])
                                bool = true;
                            break;
                        case 2:
                            if (getValue((byte) 1, anim2) >= 12)
                                bool = true;
                            break;
                        case 3:
                            if (anim2.visited[0] &&
                                    anim2.visited[2])
                                bool = true;
                            break;
                        case 4:
                            if (anim2.visited[0] && getValue((byte) 18, memR) >= 2500)
                                bool = true;
                            break;
                    }

                    // When enabled is set, every z that is reached gets marked, whatever its
                    // condition.
                    if (bool || voice.enabled) {
                        voice.fadeOut[z] = true;
                        voice.muted[z] = true;
                    }
                }
            }
        }

    }

    /** Turns the run's start stamp into its elapsed milliseconds. */
    public static void prepareUnit(RunState run) {
        run.timerStart = (int) System.currentTimeMillis() - run.timerStart;
    }

    public static void writeStat(byte id, int value, AnimationState block) {
        block.table[id] = value;
    }

    public static void applyFlag(boolean flag, AnimationState block) {
        block.active = flag;
    }

    public static void applySteps(int steps, AnimationState block) {
        block.frame = steps;
    }

    /**
     * Folds a 16.16 value into the running mean table[i]: over all runs so far (ticks), or with
     * weight 1/10 once settled (more than 10 runs).
     */
    public static void recordRatio(byte i, int value, boolean settled, AnimationState tally) {
        int n = settled ? 10 : tally.ticks;
        if (n < 1)
            n = 1;
        tally.table[i] = (int) (tally.table[i] + ((long) value - tally.table[i]) / n);
    }

    /** 0 below a, 1 from a, 2 from b, 3 from c. */
    public static byte gradeOf(int v, int a, int b, int c) {
        return (byte) (v >= c ? 3 : v >= b ? 2 : v >= a ? 1 : 0);
    }

    // The four resets clear the "new this run" marks of voice 1 before they are set again.
    public static void prepareVoice(Voice v) {
        for (int i = 0; i < v.gateOn.length; i++)
            v.gateOn[i] = false;
    }

    public static void updateVoice(Voice v) {
        for (int i = 0; i < v.holding.length; i++)
            v.holding[i] = false;
    }

    public static void finishVoice(Voice v) {
        for (int i = 0; i < v.keyed.length; i++)
            v.keyed[i] = false;
    }

    public static void clearAll(Voice v) {
        for (int i = 0; i < v.muted.length; i++)
            v.muted[i] = false;
    }

    /** Initial unlocks: the first level row. */
    public static void initSampledVoice(Voice v) {
        v.fadeIn[0] = true;
    }

    public static void initAnimation(AnimationState a) {
        a.ticks = 0;
        a.frame = 0;
    }

    public static void resetAnimation(AnimationState a) {
        for (int i = 0; i < a.table.length; i++)
            a.table[i] = 0;
        a.ticks = 0;
    }
}
