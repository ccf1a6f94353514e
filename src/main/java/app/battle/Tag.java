/*
 * An empty marker type that only implements GameData.
 */
package app.battle;

import com.veltaTra.GameData;

public final class Tag implements GameData {


}
