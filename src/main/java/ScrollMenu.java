/*
 * Runs a three-column menu whose columns sit side by side 240 px apart and slide horizontally:
 * stage 0 is the main list, stage 1 a sub-list, stage 2 a two-row list whose second row exists
 * only when a save is present. handleKey moves the static selection, changes stage and itemCount,
 * or sets GameState.sceneId to hand control to another scene. updateScroll, called each tick,
 * slides scrollOffset toward 240 × stage, and paint draws whichever columns are on screen at that
 * offset. Keys are ignored while a slide is in progress, and enter must run before painting so
 * baseY and itemCount are set.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollMenu
 {

    /**
     * Row index of the cursor, from 0 to itemCount inclusive; it is static, so it survives new
     * instances of the menu.
     */
    public static int selected;
	/**
	 * Stage-1 row last chosen; handleKey restores it on backing out of stage 2, and enter checks
	 * it to size the stage-2 list.
	 */
	public static int savedSelection;
	public static int stage;
	static GameState game;
	/**
	 * Horizontal slide in pixels; at rest it equals 240 × stage (0, 240 or 480), and it takes
	 * other values only mid-slide.
	 */
	public int scrollOffset;
	public int cursorMax;
	/**
	 * Highest selectable row index rather than a count: 5 gives the six stage-0 rows, 3 gives four
	 * stage-1 rows, and 0 or 1 gives the stage-2 rows.
	 */
	public int itemCount;
	public int baseY;

    public ScrollMenu( GameState g ) {
        game = g;
        game.logoImage = null;
        selected = 0;
    }

    public void update() {

    }

    /**
     * A scene left running is released here, and the menu is reset to stage 0 with its cursor,
     * slide and flags cleared, before the row limit is set for the current stage.
     */
    public void enter() {
        if( GameState.sceneActive ) {
            if( GameState.gameScene != null ) {
                GameState.gameScene.releaseResources();
                GameState.gameScene = null;
            }
            GameState.sceneActive = false;
            game.returnFlag = false;
            game.menuRow = 0;
            ScrollMenu.selected = 0;
            scrollOffset = 0;
            game.restartFlag = false;
            stage = 0;
        }
        if( stage == 0 ) {
            itemCount = 5;
        } else {
            itemCount = 3;
        }
        // Stage 2 reached through stage-1 row 1 has one row, or two when a save exists.
        if( savedSelection == 1 && stage == 2 ) {
            if( game.hasSave ) {
                itemCount = 1;
            } else {
                itemCount = 0;
            }
        }
        // Row y positions in paint are all measured from this value.
        this.baseY = this.game.scrollBaseY() - 5;
    }

    public int updateScroll() {
        // Sound 1 is started only when soundState is not already 1; setting it to 1 stops the call
        // from repeating on every tick.
        if( game.soundEnabled && game.soundState != 1 && game.soundMode == 0 ) {
            game.playSound( 1 );
            GameState.soundPlayer.play( -1 );
            game.soundState = 1;
        }

        // Reads as: stage 0 with offset above 0, or stage 1 with offset above 240, slides left by
        // 32 px per call; from 480 back to stage 1 that is 448, 416 … 256, then 224 is clamped to
        // 240.
        if( !( stage != 0 || scrollOffset <= 0 ) || !( stage != 1 || scrollOffset <= 240 ) ) {
            scrollOffset -= 32;
            if( stage == 0 && scrollOffset < 0 ) {
                scrollOffset = 0;
            } else if( stage == 1 && scrollOffset < 240 ) {
                scrollOffset = 240;
            }
        } else if( !( stage != 1 || scrollOffset >= 240 ) || !( stage != 2 || scrollOffset >= 480 ) ) {
            scrollOffset += 32;
            if( stage == 1 && scrollOffset > 240 ) {
                scrollOffset = 240;
            } else if( stage == 2 && scrollOffset > 480 ) {
                scrollOffset = 480;
            }
        }

        // The result is always -1.
        return -1;
    }

    public void paint( Graphics g ) {
        g.setClip( 0, 0, 240, 320 );
        g.setColor( 0 );
        g.fillRect( 0, 0, 240, 320 );
        game.drawBaseBg( g );
        // Each column's x is (240 − tile width) / 2 + 240 × column − scrollOffset − 5; `-` binds
        // before `>>`, so a 200 px tile gives 20, and the stage-0 column sits at x 15 when the
        // offset is 0.
        if( scrollOffset < 240 ) {
            for( int i = 0; i < 6; i++ ) {
				// tileImage is a vertical strip of 13 equal slices: the clip is one slice tall at
				// row y, and the image is shifted up so slice i lands in it; with a 260 px strip
				// each slice is 20 px, and row 2 draws the image 40 px above its clip.
				g.setClip( ( 240 - game.tileImage.getWidth() >> 1 ) - scrollOffset - 5,baseY + 45 + i * 34 + 27,
									game.tileImage.getWidth(),game.tileImage.getHeight() / 13 );
				g.drawImage( game.tileImage,( 240 - game.tileImage.getWidth() >> 1 ) - scrollOffset - 5,baseY + 45 + i * 34 + 27 - i * game.tileImage.getHeight() / 13,0 );
            }

            // The highlight is drawn only at rest, reusing the same slice index over the selected
            // row.
            if( scrollOffset % 240 == 0 ) {
                g.setClip( ( 240 - game.tileImage.getWidth() >> 1 ) - scrollOffset - 5,baseY + 45 + selected * 34 + 27,
									game.tileImage.getWidth(),game.tileImage.getHeight() / 13 );
				g.drawImage( game.highlightImage,( 240 - game.tileImage.getWidth() >> 1 ) - scrollOffset - 5,baseY + 45 + selected * 34 + 27 - selected * game.tileImage.getHeight() / 13,0 );
            }
        }

        
		// The middle column is drawn while it is the active stage, or while sliding to or from it.
		if( stage == 1 || stage == 0 && scrollOffset > 0 || stage == 2 && scrollOffset < 480 ) {
            for( int i = 0; i < 4; i++ ) {
				g.setClip( ( 240 - game.tileImage.getWidth() >> 1 ) + 240 - scrollOffset - 5,baseY + 45 + 34 * i + 27,
									game.tileImage.getWidth(),game.tileImage.getHeight() / 13 );
				// Stage-1 rows use slices 6 to 9 of the strip.
				g.drawImage( game.tileImage,( 240 - game.tileImage.getWidth() >> 1 ) + 240 - scrollOffset - 5,
                         baseY + 45 + 34 * i + 27 - ( 6 + i ) * game.tileImage.getHeight() / 13,0 );
            }

            if( scrollOffset % 240 == 0 ) {
                g.setClip( ( 240 - game.tileImage.getWidth() >> 1 ) + 240 - scrollOffset - 5,baseY + 45 + selected * 34 + 27,
									game.tileImage.getWidth(),game.tileImage.getHeight() / 13 );
				g.drawImage( game.highlightImage,( 240 - game.tileImage.getWidth() >> 1 ) + 240 - scrollOffset - 5,
                         baseY + 45 + selected * 34 + 27 - ( 6 + selected ) * game.tileImage.getHeight() / 13,0 );
            }
        }
        // The right column is drawn in stage 2, or while sliding back from it in stage 1; its rows
        // use slices from 11 on.
        if( stage == 2 || stage == 1 && scrollOffset > 240 ) {
            for( int i = 0; i < itemCount + 1; i++ ) {
                // Row 0 is always drawn, and row 1 only when a save exists.
                if( i == 1 && game.hasSave || i == 0 ) {
					g.setClip( ( 240 - game.tileImage.getWidth() >> 1 ) + 480 - scrollOffset - 5,baseY + 45 + 34 * i + 27,
											game.tileImage.getWidth(),game.tileImage.getHeight() / 13 );
					g.drawImage( game.tileImage,( 240 - game.tileImage.getWidth() >> 1 ) + 480 - scrollOffset - 5,baseY + 45 + 34 * i + 27 - ( 11 + i ) * game.tileImage.getHeight() / 13,0 );
                }
            }

            if( scrollOffset % 240 == 0 ) {
                g.setClip( ( 240 - game.tileImage.getWidth() >> 1 ) + 480 - scrollOffset - 5,baseY + 45 + selected * 34 + 27,
									game.tileImage.getWidth(),game.tileImage.getHeight() / 13 );
				g.drawImage( game.highlightImage,( 240 - game.tileImage.getWidth() >> 1 ) + 480 - scrollOffset - 5,
                         baseY + 45 + selected * 34 + 27 - ( 11 + selected ) * game.tileImage.getHeight() / 13,0 );
            }
        } 
        game.drawSideBars( g );
        GraphicsUtil.drawCornerIcon( g, game.uiFontImage, Layout.softKeys[0], 1 );
		// The second soft-key icon is shown only past stage 0.
		if( stage > 0 ) {
			GraphicsUtil.drawCornerIcon( g, game.uiFontImage, Layout.softKeys[1], 2 );
		}
    }

    public void keyReleased( int keyCode ) {

    }

    public void handleKey( int keyCode ) {
        switch( keyCode ) {
         case 2:
            // Every branch ignores keys unless scrollOffset is a multiple of 240, so the selection
            // and stage cannot change mid-slide.
            if( scrollOffset % 240 != 0 ) {
                break;
            }
            if( selected > 0 ) {
                selected--;
            } else {
                // Moving up from row 0 wraps to the last row.
                selected = itemCount;
            }
            break;

        case 8:
            if( scrollOffset % 240 != 0 ) {
                break;
            }
            if( selected < itemCount ) {
                selected++;
            } else {
                selected = 0;
            }
            break;

        case 3:
            if( scrollOffset % 240 != 0 ) {
                break;
            }
            // Backing out lowers stage, and updateScroll then slides the offset back; stage 1 gets
            // its remembered row again.
            if( stage > 0 ) {
                stage--;
                if( stage == 0 ) {
                    itemCount = 5;
                    selected = 0;
                } else if( stage == 1 ) {
                    itemCount = 3;
                    selected = savedSelection;
                }
            }
            break;

        case 10:
            if( scrollOffset % 240 != 0 ) {
                break;
            }
            if( stage == 0 ) {
                switch( selected ) {
                 case 0:
                    stage++;
                    itemCount = 3;
                    break;

                 case 1:
                    GameState.sceneId = -11;
                    break;

                 case 2:
                    GameState.sceneId = -10;
                    break;

                 case 3:
                    GameState.sceneId = -8;
                    break;

                 case 4:
                    GameState.sceneId = -18;
                    break;

                 // Row 5 exceeds itemCount 5's range only if reached, and its target depends on
                 // sceneActive: with a scene running, the current sceneId is stored in savedScene
                 // before switching.
                 case 5:
                    if( !GameState.sceneActive ) {
                        GameState.sceneId = -7;
                    } else {
                        game.savedScene = GameState.sceneId;
                        GameState.sceneId = -6;
                    }
                    break;
					
                } 
            } else if( stage == 1 ) {
                switch( selected ) {
                 // Rows 0 and 2 clear score, bonus, map and cleared flag before starting through
                 // scene -5; row 3 below starts the same scene without clearing them.
                 case 0:
                 case 2:
                    game.totalScore = 0;
                    game.stageBonus = 0;
                    game.mapNumber = 0;
                    savedSelection = selected;
                    game.cleared = false;
                    game.levelIndex = 0;
                    game.returnFlag = true;
                    game.restartFlag = false;
                    GameState.sceneId = -5;
                    break;

                 // Row 1 opens stage 2 with the cursor on its first row, sized by hasSave.
                 case 1:
                    savedSelection = selected;
                    selected = 0;
                    stage++;
                    if( game.hasSave ) {
                        itemCount = 1;
                    } else {
                        itemCount = 0;
                    }
					break;

                 case 3:
                    game.levelIndex = 0;
                    game.returnFlag = true;
                    game.restartFlag = false;
                    savedSelection = selected;
                    GameState.sceneId = -5;
                    break;
                } 
            } else if( stage == 2 ) {
                switch( selected ) {
                 case 0:
                    game.levelIndex = 0;
                    game.returnFlag = true;
                    game.restartFlag = false;
                    GameState.sceneId = -5;
                    break;

                 // Row 1 is selectable only when itemCount is 1, which requires a save.
                 case 1:
                    game.restoreRecords();
                    break;
                } 
            } 
            break;
        } 
    }
}
