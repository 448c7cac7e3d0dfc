/**
 * Fixed-point helpers in which 256 stands for 1.0, plus constant tables. cubicTerm, cubicEaseOut
 * and complementCubic each turn an elapsed time over a duration into a curve value that is 0 at
 * time 0 and 256 at time = duration. interpolate uses complementCubic as the weight to blend two
 * ints. angleIndex divides the smaller vector component by the larger, corrects that ratio through
 * slopeTable, and places the result in the quadrant given by the signs of dx and dy. slopeTable is
 * the only table read in this class.
 */
public final class FixedMath {
    /**
     * Row i lists the seven indices from 0 to 7 other than i, matching storyLines below, where
     * entry [i][i] is null.
     */
    public static final byte storyLadders[][] = new byte[][] {
        { 4, 2, 5, 6, 3, 1, 7 }, { 4, 2, 5, 0, 3, 6, 7 }, { 6, 3, 0, 1, 4, 5, 7 }, { 2, 5, 6, 0, 1, 4, 7 },
        { 1, 5, 6, 2, 0, 3, 7 }, { 2, 0, 4, 1, 3, 6, 7 }, { 2, 4, 3, 0, 1, 5, 7 }, { 5, 0, 3, 4, 1, 6, 2 }
    };

    /**
     * Indexed [i][j] with i and j in 0..7; each non-null entry starts with two small values
     * followed by a run of consecutive values.
     */
    public static final short storyLines[][][] = new short[][][] {
        {
            null,                                            { 3, 5, 207, 208, 209, 210, 211, 212, 213 },
            { 3, 5, 179, 180, 181, 182, 183, 184, 185 },     { 3, 5, 200, 201, 202, 203, 204, 205, 206 },
            { 3, 5, 172, 173, 174, 175, 176, 177, 178 },     { 3, 5, 186, 187, 188, 189, 190, 191, 192 },
            { 3, 5, 193, 194, 195, 196, 197, 198, 199 },     { 3, 5, 214, 215, 216, 217, 218, 219, 220 }
        }, {
            { 3, 5, 570, 571, 572, 573, 574, 575, 576 },     null,
            { 3, 5, 556, 557, 558, 559, 560, 561, 562 },     { 3, 5, 577, 578, 579, 580, 581, 582, 583 },
            { 5, 7, 547, 548, 549, 550, 551, 552, 553, 554, 555 }, { 3, 5, 563, 564, 565, 566, 567, 568, 569 },
            { 5, 7, 584, 585, 586, 587, 588, 589, 590, 591, 592 }, { 3, 5, 593, 594, 595, 596, 597, 598, 599 }
        }, {
            { 3, 5, 235, 236, 237, 238, 239, 240, 241 },      { 2, 4, 242, 243, 244, 245, 246, 247 },
            null,                                            { 3, 5, 228, 229, 230, 231, 232, 233, 234 },
            { 3, 5, 248, 249, 250, 251, 252, 253, 254 },      { 3, 5, 255, 256, 257, 258, 259, 260, 261 },
            { 3, 5, 221, 222, 223, 224, 225, 226, 227 },      { 6, 8, 262, 263, 264, 265, 266, 267, 268, 269, 270, 271 }
        }, {
            { 3, 6, 401, 402, 403, 404, 405, 406, 407, 408 }, { 3, 5, 409, 410, 411, 412, 413, 414, 415 },
            { 5, 7, 377, 378, 379, 380, 381, 382, 383, 384, 385 }, null,                { 3, 5, 416, 417, 418, 419, 420, 421, 422 },
            { 3, 5, 386, 387, 388, 389, 390, 391, 392 },      { 3, 6, 393, 394, 395, 396, 397, 398, 399, 400 },
            { 5, 10, 423, 424, 425, 426, 427, 428, 429, 430, 431, 432, 433, 434 }
        }, {
            { 3, 5, 470, 471, 472, 473, 474, 475, 476 },      { 5, 7, 435, 436, 437, 438, 439, 440, 441, 442, 443 },
            { 3, 6, 461, 462, 463, 464, 465, 466, 467, 468, 469 }, { 3, 5, 477, 478, 479, 480, 481, 482, 483 },
            null,                                            { 3, 5, 444, 445, 446, 447, 448, 449, 450 },
            { 3, 6, 451, 452, 453, 454, 455, 456, 457, 458, 459, 460 }, { 6, 8, 484, 485, 486, 487, 488, 489, 490, 491, 492, 493 }
        }, {
            { 2, 4, 280, 281, 282, 283, 284, 285 },           { 3, 5, 293, 294, 295, 296, 297, 298, 299 },
            { 4, 6, 272, 273, 274, 275, 276, 277, 278, 279 }, { 3, 5, 300, 301, 302, 303, 304, 305, 306 },
            { 3, 5, 286, 287, 288, 289, 290, 291, 292 },      null,
            { 4, 6, 307, 308, 309, 310, 311, 312, 313, 314 }, { 3, 6, 315, 316, 317, 318, 319, 320, 321, 322 }
        }, {
            { 3, 5, 517, 518, 519, 520, 521, 522, 523 },      { 3, 5, 524, 525, 526, 527, 528, 529, 530 },
            { 5, 7, 494, 495, 496, 497, 498, 499, 500, 501, 502 }, { 3, 5, 510, 511, 512, 513, 514, 515, 516 },
            { 3, 5, 503, 504, 505, 506, 507, 508, 509 },      { 5, 7, 531, 532, 533, 534, 535, 536, 537, 538, 539 },
            null,                                            { 3, 5, 540, 541, 542, 543, 544, 545, 546 }
        }, {
            { 3, 5, 330, 331, 332, 333, 334, 335, 336, 337, 338 }, { 3, 5, 353, 354, 355, 356, 357, 358, 359 },
            { 5, 8, 367, 368, 369, 370, 371, 372, 373, 374, 375, 376 }, { 3, 5, 339, 340, 341, 342, 343, 344, 345 },
            { 3, 5, 346, 347, 348, 349, 350, 351, 352 },      { 3, 5, 323, 324, 325, 326, 327, 328, 329 },
            { 3, 5, 360, 361, 362, 363, 364, 365, 366 },      null
        }
    };

    /* correction added to the linear tangent ratio (0..512) to turn it
       into an angle; indexed by ratio / 4 */
    public static final byte slopeTable[] = new byte[] {
           0,   1,   2,   3,   4,   5,   7,   8,   9,  10,  11,  12,  13,  14,  15,  16, 
          17,  18,  19,  20,  21,  22,  23,  24,  25,  26,  27,  28,  28,  29,  30,  31, 
          32,  32,  33,  34,  35,  35,  36,  37,  37,  38,  39,  39,  40,  40,  41,  41, 
          42,  42,  43,  43,  44,  44,  44,  45,  45,  45,  45,  46,  46,  46,  46,  46, 
          46,  46,  46,  46,  46,  46,  46,  46,  46,  46,  46,  46,  45,  45,  45,  44, 
          44,  44,  43,  43,  43,  42,  42,  41,  41,  40,  39,  39,  38,  38,  37,  36, 
          35,  35,  34,  33,  32,  31,  31,  30,  29,  28,  27,  26,  25,  24,  23,  22, 
          21,  19,  18,  17,  16,  15,  14,  12,  11,  10,   8,   7,   6,   4,   3,   1,
           0
    };

    public static final short fighterNameIds[] = new short[] {
        627, 628, 629, 630, 631, 632, 633, 634
    };

    /* cube of time / duration in 8.8 fixed point */
    public static final long cubicTerm(long time, long duration) {
        // duration == 0 returns 0 instead of dividing by zero, and a negative time also returns 0.
        if (time < 0 || duration == 0) {
            return 0;
        }

        // t = time / duration scaled so 256 means 1.0; time = 1, duration = 2 gives 128, then
        // 128 * 128 >> 8 = 64 and 64 * 128 >> 8 = 32, which is 0.125.
        long t = ((time << 8) / duration);
        // Each product of two 8.8 values is shifted right by 8 to bring the scale back to 256.
        long tSquared = (t * t >> 8);
        // Nothing clamps t, so a time past duration keeps growing: time = 2 and duration = 1 give
        // t = 512 and a result of 2048, which is 8.0.
        return (tSquared * t >> 8);
    }

    /* 3t - 3t^2 + t^3 with t = time / duration in 8.8 fixed point */
    public static final long cubicEaseOut(long time, long duration) {
        // A negative time returns 0, the same value as at time 0.
        if (time < 0) {
            return 0;
        }

        // Unlike cubicTerm, a negative duration also returns 0 here instead of being used in the
        // division.
        if (duration <= 0) {
            return 0;
        }

        long t = ((time << 8) / duration);
        long tSquared = (t * t >> 8);
        // This equals 1 - (1 - t)^3, so it rises fast and flattens toward the end: t = 128 gives
        // 384 - 192 + 32 = 224 (0.875), and t = 256 gives exactly 256.
        return (3 * t - 3 * tSquared + (tSquared * t >> 8));
    }

    /* 256 minus the smoothstep (3b^2 - 2b^3) of b = (duration - time) / duration, in 8.8 fixed point */
    public static final long complementCubic(long time, long duration) {
        // The same guards as cubicTerm: a negative time or a zero duration returns 0.
        if (time < 0 || duration == 0) {
            return 0;
        }

        // time is reused to hold b scaled to 256, running from 256 at time = 0 down to 0 at
        // time = duration.
        time = (((duration - time) << 8) / duration);
        // A quarter of the way, with time = 1 and duration = 4, b = 192, bSquared = 144 and b
        // cubed = 108, so the result is 256 - (432 - 216) = 40. Past duration, b turns negative;
        // interpolate avoids this by checking time first.
        long bSquared = ((time * time) >> 8);
        // The result rises from 0 at time = 0 to 256 at time = duration; the midpoint gives
        // 256 - (192 - 64) = 128.
        return (256 - (3 * bSquared - 2 * ((bSquared * time) >> 8)));
    }

    /* angle of the direction (dx, dy), 4096 units to a full circle */
    public static int angleIndex(long dx, long dy) {
        // swap is set when dy is the smaller or equal component, so ratio holds dy over dx instead
        // of dx over dy.
        long swap = 0, ratio, axisAngle, angle;
        long absDx = dx;
        if (dx < 0) {
            absDx = -absDx;
        }

        long absDy = dy;
        if (dy < 0) {
            absDy = -absDy;
        }

        // Dividing the smaller magnitude by the larger keeps ratio within 0..512, so ratio >> 2
        // stays within the 129 entries of slopeTable; a tie such as (3, 3) gives 512.
        if (absDy <= absDx) {
            if (absDx != 0) {
                ratio = (absDy << 9) / absDx;
                swap = 1;
            } else if (dy < 0) {
                return 0x800;
            } else {
                // Both components are zero, so there is no direction and 0 is returned.
                return 0;
            }
        } else if (absDy != 0) {
            ratio = (absDx << 9) / absDy;
        } else if (dx < 0) {
            return 0xC00;
        } else {
            return 0x400;
        }

        /* approximate the angle from the scaled tangent ratio, then
           map it into the quadrant given by the signs of dx and dy */
        axisAngle = slopeTable[(int)(ratio >> 2)];
        // At the 45-degree ratio of 512 the correction is 0, so axisAngle = 512, one eighth of the
        // 4096-unit circle.
        axisAngle += ratio;

        // Angles are counted from the +dy direction toward +dx: (0, 1) gives 0, (1, 0) gives 1024,
        // (0, -1) gives 2048 and (-1, 0) gives 3072. For (1, 2), ratio = 256 and axisAngle = 256 +
        // 46 = 302, which the first quadrant without swap returns unchanged.
        if (dx < 0) {
            if (dy < 0) {
                angle = 0x800;
                if (swap != 0) {
                    // With swap, the angle is measured back from the -dx direction at 0xC00: (-1,
                    // -1) gives 0xC00 - 512 = 2560.
                    angle = (((0x400 + angle) - axisAngle));
                } else {
                    angle = (angle + axisAngle);
                }
            } else {
                angle = 0x0C00;
                if (swap != 0) {
                    angle = (angle + axisAngle);
                } else {
                    angle = (((0x0400 + angle) - axisAngle));
                }
            }
        } else {
            if (dy < 0) {
                angle = 0x0400;
                if (swap != 0) {
                    angle = (angle + axisAngle);
                } else {
                    angle = (((0x0400 + angle) - axisAngle));
                }
            } else {
                if (swap != 0) {
                    angle = (0x0400 - axisAngle);
                } else {
                    angle = axisAngle;
                }
            }
        }

        return (int)angle;
    }

    /**
     * The result is in 8.8 fixed point and moves from low << 8 at time 0 to high << 8 at time =
     * duration along complementCubic. For low = 10 and high = 20 at the midpoint it gives 2560 +
     * 10 * 128 = 3840, which is 15.0.
     */
    public static final int interpolate(int low, int high, int time, int duration) {
        // Past the end the value holds at high, which also keeps complementCubic from ever seeing
        // time > duration. A zero duration gives high for any positive time and low << 8 at time
        // 0.
        if (time > duration) {
            return (high << 8);
        } else {
            return (low << 8)
                   + (high - low) * (int)FixedMath.complementCubic(time, duration);
        }
    }
}
