package jp.selvedex.huddevelopkit.cache.command;

import jp.selvedex.huddevelopkit.command.BaseCommand;

/**
 * Command type that DataManager dispatches by ID; nothing builds one yet.
 */
public abstract class SpeedCommand extends BaseCommand {
}
