/*
 * Replaces the body of the radar peripheral's scanForSubLevels with NeoPeripheralRadarFix.scan,
 * handing over the peripheral's source, its creative flag and the Lua arguments. The mixin is
 * marked pseudo, so its target is named only by string and need not be present.
 */
package ua.mellevia.sablechunkloader.mixin;

import dan200.computercraft.api.lua.IArguments;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.MethodResult;

import io.p2vman.neoperipheral.IPrefSource;
import io.p2vman.neoperipheral.peripheral.BasePeripheral;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ua.mellevia.sablechunkloader.NeoPeripheralRadarFix;

@Pseudo
@Mixin(targets = "io.p2vman.neoperipheral.integration.sable.peripheral.RadarPeripheral", remap = false)
public abstract class RadarPeripheralMixin extends BasePeripheral {
    @Shadow
    @Final
    private boolean creative;

    /**
     * Exists only so the class compiles against BasePeripheral's constructor; Mixin does not call
     * it.
     */
    private RadarPeripheralMixin(final IPrefSource source) {
        super(source);
    }

    @Inject(method = "scanForSubLevels", at = @At("HEAD"), cancellable = true)
    private void scanForSubLevels(final IArguments arguments, final CallbackInfoReturnable<MethodResult> callback)
            throws LuaException {
        // Setting a return value at HEAD cancels the call, so the original scan never runs.
        callback.setReturnValue(NeoPeripheralRadarFix.scan(this.source, this.creative, arguments));
    }
}
